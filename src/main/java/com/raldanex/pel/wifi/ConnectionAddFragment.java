/*
 * Dialog that collects an IP, a port and a protocol for a new connection and reports the choice to
 * a listener supplied by the host. onCreateDialog inflates the form and fits the IP field with
 * IpKeyListener. OK passes the raw field text and the chosen protocol to onDialogPositiveClick,
 * and Cancel cancels the dialog and then calls onDialogNegativeClick. The listener must be set
 * through setNoticeDialogListener before either button is pressed, since both handlers call it
 * directly.
 */
package com.raldanex.pel.wifi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;
import com.raldanex.pel.util.IpKeyListener;

public class ConnectionAddFragment extends DialogFragment {

    /*
     * Receives the dialog's button events; the host sets it through setNoticeDialogListener
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog,
                                   String ip, String port, WifiAddress.Protocol protocol);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private NoticeDialogListener mListener;

    public void setNoticeDialogListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_connection_add, null);
        final EditText ip = view.findViewById(R.id.ip);
        final EditText port = view.findViewById(R.id.port);
        final RadioGroup protocol = view.findViewById(R.id.radio_group_protocol);
        ip.setKeyListener(new IpKeyListener());

        AlertDialog dialog = builder.setView(view).setTitle(getString(R.string.connect_details_title)).
                setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the label of the checked radio button; valueOf needs it to match
                        // an enum constant name exactly, such as UDP or TCP, or it throws
                        // IllegalArgumentException.
                        final RadioButton protocolButton = view.findViewById(protocol.getCheckedRadioButtonId());
                        final WifiAddress.Protocol protocolFromButton;
                        protocolFromButton = WifiAddress.Protocol.valueOf(protocolButton.getText().toString());
                        // Both the IP and the port go out as unparsed text.
                        mListener.onDialogPositiveClick(ConnectionAddFragment.this, ip.getText().toString(), port.getText().toString(), protocolFromButton);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ConnectionAddFragment.this.getDialog().cancel();
                        mListener.onDialogNegativeClick(ConnectionAddFragment.this);
                    }
                }).create();
        // Only the buttons close the dialog; a tap outside does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
