/*
 * Reads the stored rotation value, counterclockwise when none is stored, shows it as the checked
 * choice, tracks each tap in mSaveValue and writes it back only from the OK button. Cancel and
 * back leave the preference as it was, and every dismissal is forwarded to the callback, which
 * must be set first.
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

/**
 * Lets the user pick the phasor rotation sense, saved under the rotation preference key only when
 * OK is pressed.
 */
public class PhasorRotationOptionsFragment extends DialogFragment {

    public interface Callback {
        void onDismiss();
    }

    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    /**
     * Holds the pending choice between taps and OK; it is reloaded from the preferences each time
     * the dialog is built, so an unconfirmed tap does not survive.
     */
    int mSaveValue;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // The stored value is passed directly as the checked position, so the entries array order
        // has to line up with the ROTATION getValue numbers.
        mSaveValue = preferences.getInt( getString( R.string.menu_phasor_rotation_key),
                RealTimeOptions.ROTATION.COUNTERCLOCKWISE.getValue() );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.menu_phasor_rotation_title) )
                .setSingleChoiceItems( R.array.menu_phasor_rotation_entries, mSaveValue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 maps to counterclockwise and every other position to
                                // clockwise.
                                if ( which == 0 ) {
                                    mSaveValue = RealTimeOptions.ROTATION.COUNTERCLOCKWISE.getValue();
                                } else {
                                    mSaveValue = RealTimeOptions.ROTATION.CLOCKWISE.getValue();
                                }
                            }
                        }
                )
                .setPositiveButton( getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt( getString( R.string.menu_phasor_rotation_key), mSaveValue);
                        // commit writes synchronously, so the new value is stored before the
                        // dialog is dismissed and the callback runs.
                        editor.commit();
                    }
                })
                .setNegativeButton( getString(R.string.cancel), null);

        return builder.create();
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        mCallback.onDismiss();
    }
}
