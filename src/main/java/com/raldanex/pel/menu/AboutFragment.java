/*
 * Builds an alert dialog titled with the app name whose message is formatted with the installed
 * versionName from the package manager, and forwards every dismissal to a callback set beforehand.
 */
package com.raldanex.pel.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;

/**
 * Shows the app's name and version with an OK button.
 */
public class AboutFragment extends DialogFragment {

    public interface Callback {
        void onDismiss();
    }

    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the message is formatted with an empty version
            // rather than the dialog failing.
            version = "";
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle( getString(R.string.app_name) )
                .setMessage( getString(R.string.menu_about_message, version) )
                .setPositiveButton( getString(R.string.okay), null)
                .create();
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether by OK or by back, so setCallback must have been called
        // before the dialog goes away.
        mCallback.onDismiss();
    }
}
