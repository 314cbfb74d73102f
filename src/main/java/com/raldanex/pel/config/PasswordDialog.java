package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.util.Either;

import java.io.IOException;

/**
 * This on-fragment is a extension of <code>DialogFragment</code> that asks
 * the user for their password, and then responds back to the listener on
 * the outcome.
 *
 */
public class PasswordDialog extends DialogFragment {

    /**
     * The communicator we use to check the password
     */
    private Communicator<? extends Address> communicator;

    /**
     * The listener that we responds to the passing and failing of the password.
     */
    private PasswordListener listener;

    /**
     * Setter to set the member <var>communicator</var>
     *
     * @param communicator new value
     */
    public void setCommunicator(Communicator<? extends Address> communicator) {
        this.communicator = communicator;
    }

    /**
     * Setter for <var>listener</var>
     *
     * @param listener new value
     */
    public void setPasswordListener(PasswordListener listener) {
        this.listener = listener;
    }


    /**
     * Builds the password dialog
     *
     * @param savedInstanceState not used
     * @return the password dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The parent is null because the view is placed into the dialog by setView, not attached
        // to a layout.
        final View passwordDialogView = inflater.inflate(R.layout.password_dialog, null);

        final EditText passwordInput = passwordDialogView.findViewById(R.id.password);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        final AlertDialog passwordDialog = builder
                .setView(passwordDialogView)
                .setTitle(R.string.enter_password_title)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordInput.getText().toString();
                        // The check talks to the device through communicator, so it runs off the
                        // UI thread. setCommunicator must have been called first.
                        new AsyncTaskCheckPassword().execute(password);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // listener is used with no null check. setPasswordListener must be called
                        // before the dialog is shown.
                        listener.onCancelPassword();
                    }
                }).create();
        // An outside touch does not dismiss the dialog, so the user must answer with a button.
        passwordDialog.setCanceledOnTouchOutside(false);
        return passwordDialog;
    }

    /**
     * Called when this fragment is detached from the activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Displays a dialog over the <var>context</var> that indicates the password
     * entered is incorrect
     *
     * @param context the context to place this dialog over
     */
    private void showFailureDialog(Context context) {
        AlertDialog failureDialog = new AlertDialog.Builder(context)
                .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A wrong password ends the same way as a cancel for the listener, but
                        // only after the user acknowledges the message.
                        listener.onCancelPassword();
                    }
                }).setTitle(R.string.enter_password_incorrect_title)
                .setMessage(R.string.enter_password_incorrect).create();
        failureDialog.show();
    }
    /**
     * Displays an error dialog over <var>context/var> that indicates that
     * something error occurred while trying to check the password
     *
     * @param context the context to place this dialog over
     */
    private void showErrorDialog(Context context) {
        AlertDialog errorDialog = new AlertDialog.Builder(context)
                .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onCancelPassword();
                    }
                }).setTitle(R.string.communications_error_title)
                .setMessage(R.string.communications_error_message).create();
        errorDialog.show();
    }

    /**
     * This task checks a password and gives the result to the listener
     */
    private class AsyncTaskCheckPassword extends AsyncTask<String, Void, Either<Boolean, IOException>> {
        /** Used to block user input while this task is running */
        private ProgressDialog mDialog;

        /** Store the context where we initially started */
        private final Context context;

        public AsyncTaskCheckPassword() {
            // Built on the UI thread when OK is pressed. The activity captured here is used later
            // for the result dialogs.
            mDialog = new ProgressDialog(PasswordDialog.this.getActivity());
            context = PasswordDialog.this.getActivity();
        }

        /**
         * When this task is first called
         */
        @Override
        protected void onPreExecute() {
            // Not cancelable, so it blocks input until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.setMessage(PasswordDialog.this.getString(R.string.config_password_check));
            mDialog.show();
        }

        /** Run the background task of checking the password */
        @Override
        protected Either<Boolean, IOException> doInBackground(String... params) {
            try {
                // params[0] is the single password passed to execute.
                if (communicator.checkPassword(params[0])) {
                    return Either.fromResult(true);
                } else {
                    return Either.fromResult(false);
                }
            } catch (IOException e) {
                Log.e(this.getClass().getName(), "Could not check password", e);
                // The exception is stored, not thrown, so it reaches onPostExecute on the UI
                // thread.
                return Either.fromError(e);
            }
        }

        /**
         * Called when doInBackground() finishes, this will decided what kind of dialog
         * to show
         *
         * @param result whether the password is correct or not
         */
        @Override
        protected void onPostExecute(Either<Boolean, IOException> result) {
            try {
                // get() rethrows the stored IOException, which sends a communication failure to
                // the error dialog.
                if (result.get()) {
                    // notify the listener
                    listener.onCorrectPassword();
                } else {
                    // show password failure dialog
                    showFailureDialog(context);
                }
            } catch (IOException ioe) {
                showErrorDialog(context);
            }
            // Reached on every path, after the listener call or the follow-up dialog.
            mDialog.dismiss();

        }
    }

    /**
     * This listener responds to the user submitting there password and if it
     * was correct or not
     */
    public interface PasswordListener {

        /**
         * Called when the user is canceling input of the password
         */
        void onCancelPassword();

        /**
         * Called when the user gives the right password
         */
        void onCorrectPassword();

    }

}
