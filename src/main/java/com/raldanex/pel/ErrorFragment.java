/*
 * Shows an error message in a dialog with a single OK button that dismisses the fragment; touching
 * outside does not close it. setMessage should be called before showing. The message is written to
 * the saved state and read back in onCreateDialog, so a recreated dialog keeps its text.
 */
package com.raldanex.pel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ErrorFragment extends DialogFragment {

    /**
     * Empty by default, so a dialog shown without setMessage has a title but no message text.
     */
    private String mErrorMessage = "";
    private static final String KEY_MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved value replaces whatever setMessage set; the current value is used only when
            // the key is absent.
            mErrorMessage = savedInstanceState.getString(KEY_MESSAGE, mErrorMessage);
        }

        AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                .setTitle( getString(R.string.error))
                .setMessage(mErrorMessage)
                .setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                    ErrorFragment.this.dismiss();
                }} ).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, mErrorMessage);
    }

    public void setMessage( String message )
    {
        mErrorMessage = message;
    }
}
