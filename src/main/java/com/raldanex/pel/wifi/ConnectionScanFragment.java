/*
 * Reuses the add-connection layout with its protocol choice hidden, prefills the address field
 * with the value given through setIpAddress and restricts typing there to digits and dots. OK
 * passes the two field texts unchanged to the listener; Cancel reports only the dialog.
 * setIpAddress takes effect only if called before the dialog is built, since onCreateDialog reads
 * it once.
 */
package com.raldanex.pel.wifi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;
import com.raldanex.pel.util.IpKeyListener;

/**
 * Dialog that asks for the subnet address and the port to search. Scans always use UDP, so it
 * asks for no protocol. A listener must be set through setNoticeDialogListener before either
 * button is pressed.
 */
public class ConnectionScanFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, String ipAddress, String port);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener mListener;

    /**
     * Empty by default, so without setIpAddress the address field starts blank.
     */
    private String mIpAddress = "";

    public void setNoticeDialogListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_connection_add, null);
        final EditText ip = view.findViewById(R.id.ip);
        final EditText port = view.findViewById(R.id.port);
        view.findViewById(R.id.radio_group_protocol).setVisibility(View.GONE);
        // The key listener governs typed input only; the prefilled text is set directly and is not
        // filtered.
        ip.setKeyListener(new IpKeyListener());
        ip.setText(mIpAddress);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setTitle(getString(R.string.list_item_connect_search_instruments))
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Raw texts: the listener validates them.
                        mListener.onDialogPositiveClick(ConnectionScanFragment.this, ip.getText().toString(), port.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        mListener.onDialogNegativeClick(ConnectionScanFragment.this);
                    }
                }).create();
        // Touching outside no longer closes the dialog, but back still can, and that path calls
        // neither listener method.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
