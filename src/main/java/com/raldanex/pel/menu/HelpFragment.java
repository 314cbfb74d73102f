/*
 * Inflates the help layout, puts the help string into its message view, wraps it in a titled alert
 * dialog with OK, and forwards every dismissal to a callback that must be set first.
 */
package com.raldanex.pel.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;

/**
 * Shows the help text with an OK button.
 */
public class HelpFragment extends DialogFragment {

    public interface Callback {
        void onDismiss();
    }

    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog attaches the view itself through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.menu_help_message);

        return new AlertDialog.Builder(getActivity())
                .setTitle( getString(R.string.menu_help_title) )
                .setView(dialogView)
                .setPositiveButton( getString(R.string.okay), null)
                .create();
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        mCallback.onDismiss();
    }
}
