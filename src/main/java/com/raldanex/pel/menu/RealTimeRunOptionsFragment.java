/*
 * Lets the user pick whether real-time display runs (START) or is paused (PAUSE), stored as an int
 * in the default SharedPreferences. The saved value seeds the selection, taps update a pending
 * value in memory, and only OK commits it, while Cancel discards it. Any dismissal then calls
 * onDismiss, which forwards to the host's Callback.
 */
package com.raldanex.pel.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.raldanex.pel.R;
import com.raldanex.pel.realtime.RealTimeOptions;

public class RealTimeRunOptionsFragment extends DialogFragment {

    public interface  Callback {
        void onDismiss();
    }

    /**
     * Must be registered before the dialog closes, because onDismiss invokes it without a null
     * check.
     */
    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    private int mSaveValue;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // A missing key defaults to START. The stored value is used directly as the checked row
        // index of menu_run_entries.
        mSaveValue = preferences.getInt( getString( R.string.menu_run_key),
                                         RealTimeOptions.RUN.START.getValue() );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.menu_run_title) )
                .setSingleChoiceItems( R.array.menu_run_entries, mSaveValue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 maps to START; any other row, e.g. row 1, maps to PAUSE.
                                if ( which == 0 ) {
                                    mSaveValue = RealTimeOptions.RUN.START.getValue();
                                } else {
                                    mSaveValue = RealTimeOptions.RUN.PAUSE.getValue();
                                }
                            }
                        }
                )
                .setPositiveButton( getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(  getString( R.string.menu_run_key),
                                        mSaveValue);
                        // commit() persists synchronously, so the value is stored by the time
                        // onDismiss notifies the host.
                        editor.commit();
                    }
                })
                .setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // intentionally does nothing
                    }
                });

        return builder.create();
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        mCallback.onDismiss();
    }
}
