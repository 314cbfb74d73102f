/*
 * Lets the user choose between the normal and high real-time font sizes and saves the choice as an
 * int in the default SharedPreferences. The stored value is read when the dialog is built, updated
 * in memory as the user taps a row, and written only when OK is pressed. Cancel leaves the stored
 * value untouched. Closing the dialog either way triggers onDismiss, which notifies the host's
 * Callback, so the host can then re-read the preference.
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
import com.raldanex.pel.realtime.ScreenConfig;

public class RealTimeFontOptionsFragment extends DialogFragment {

    public interface  Callback {
        void onDismiss();
    }

    /**
     * Called unconditionally from onDismiss, so it must be set before the dialog is shown.
     */
    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    /**
     * Pending choice; it starts as the stored value and is only persisted by the OK button.
     */
    int mSaveValue;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // With no stored value the dialog opens with NORMAL selected. The stored int is also
        // passed to setSingleChoiceItems as the checked row, so the font values double as list
        // positions.
        mSaveValue = preferences.getInt( getString( R.string.menu_real_time_view_font_key),
                RealTimeOptions.FONT.NORMAL.getValue() );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int resEntryValues;
        // Small screens get their own label array; the handler below reads only the row index, so
        // either array maps row 0 to NORMAL.
        if ( ScreenConfig.isSmallScreen( getResources().getConfiguration() ) ) {
            resEntryValues = R.array.menu_real_time_font_entry_values_small_screen;
        } else {
            resEntryValues = R.array.menu_real_time_font_entry_values;
        }

        builder.setTitle( getString(R.string.menu_real_time_view_font_title) )
                .setSingleChoiceItems( resEntryValues, mSaveValue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 is NORMAL; any other row, e.g. row 1, is HIGH.
                                if ( which == 0 ) {
                                    mSaveValue = RealTimeOptions.FONT.NORMAL.getValue();
                                } else {
                                    mSaveValue = RealTimeOptions.FONT.HIGH.getValue();
                                }
                            }
                        }
                )
                .setPositiveButton( getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt(  getString( R.string.menu_real_time_view_font_key),
                                        mSaveValue);
                        // commit() writes synchronously before the dialog dismisses, so a host
                        // reading the preference in its dismiss callback sees the new value.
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
