/*
 * Shows a single-button alert, with title and message from string resources, telling the user to
 * turn on Wi-Fi or mobile data for automatic connection. The button only dismisses the fragment,
 * and onDetach adds nothing to the base behaviour.
 */
package com.raldanex.pel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AutoConnectionEnableWifiOrDataFragment extends DialogFragment {



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.auto_connection_enable_wifi_or_data_title))
                .setMessage(getString(R.string.auto_connection_enable_wifi_or_data_message))
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing the fragment rather than the dialog also removes the fragment
                        // from its manager.
                        dismiss();

                    }
                }).create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
