/*
 * Builds a table of standard motors at class load, one entry per rating and synchronous speed, and
 * a dialog that edits the motor preferences. The dialog fills its fields from the preferences,
 * showing power only when a saved table match exists. OK parses every field, looks up the matching
 * entry with findMotor and commits all values together with whether a match was found and its
 * index; Cancel writes nothing.
 */
package com.raldanex.pel.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.raldanex.pel.R;
import com.raldanex.pel.realtime.MotorInfo;

/**
 * Takes the motor nameplate and saves it, with its match in MotorsList, only when OK is pressed.
 * FrameValues reads the saved values on its next refresh.
 */
public class RealTimeMotorOptionsFragment extends DialogFragment {

    /** Loss coefficients a0..a3 used where a motor's own are not known. */
    private static final double[] DEFAULT_COEFFICIENTS = {0.07225254, 0.01296929, 0.13619626, -0.0144524};

    /** Standard ratings at 50 Hz: kW, HP and IE3 efficiency in %. */
    private static final double[][] RATINGS = {
            {0.75, 1, 82.5}, {1.1, 1.5, 84.1}, {1.5, 2, 85.3}, {2.2, 3, 86.7}, {3, 4, 87.7},
            {4, 5.5, 88.6}, {5.5, 7.5, 89.6}, {7.5, 10, 90.4}, {11, 15, 91.4}, {15, 20, 92.1},
            {18.5, 25, 92.6}, {22, 30, 93.0}, {30, 40, 93.6}, {37, 50, 93.9}, {45, 60, 94.2},
            {55, 75, 94.6}, {75, 100, 95.0}, {90, 125, 95.2}, {110, 150, 95.4}};

    /** Synchronous speeds at 50 Hz for 2, 4 and 6 poles. */
    private static final int[] SYNCHRONOUS_RPM = {3000, 1500, 1000};

    /**
     * Laid out rating by rating with three speeds each, so entry i is RATINGS[i / 3] at
     * SYNCHRONOUS_RPM[i % 3]; 19 ratings give 57 entries, and 7.5 kW at 1500 rpm is entry 7 * 3 +
     * 1 = 22.
     */
    public static MotorInfo[] MotorsList = new MotorInfo[RATINGS.length * SYNCHRONOUS_RPM.length];

    static {
        int i = 0;
        for (double[] rating : RATINGS) {
            for (int rpm : SYNCHRONOUS_RPM) {
                // Every entry gets the same default coefficients, so entries differ only in their
                // rating row and speed.
                MotorsList[i++] = new MotorInfo(rating[0], rating[1], rpm, 3, rating[2],
                        DEFAULT_COEFFICIENTS[0], DEFAULT_COEFFICIENTS[1], DEFAULT_COEFFICIENTS[2], DEFAULT_COEFFICIENTS[3]);
            }
        }
    }

    public interface Callback {
        void onDismiss();
    }

    private Callback mCallback;

    public void setCallback( final Callback callback ) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_motor_options, null);
        final CheckBox enable = view.findViewById(R.id.motor_enable);
        final EditText power = view.findViewById(R.id.motor_power);
        final EditText rpm = view.findViewById(R.id.motor_rpm);
        final EditText voltage = view.findViewById(R.id.motor_voltage);
        final EditText current = view.findViewById(R.id.motor_current);
        final EditText pf = view.findViewById(R.id.motor_pf);
        final CheckBox freq60 = view.findViewById(R.id.motor_freq_60);

        enable.setChecked(preferences.getBoolean(getString(R.string.menu_motor_enable_key), false));
        freq60.setChecked(preferences.getBoolean(getString(R.string.motor_freq_is_60_key), false));
        if (preferences.getBoolean(getString(R.string.motor_found_key), false)) {
            // Power is not stored on its own but shown from the saved table entry, scaled by 1.2
            // for a 60 Hz nameplate, so the 7.5 kW entry shows about 9 at 60 Hz.
            MotorInfo motor = MotorsList[preferences.getInt(getString(R.string.menu_in_motor_list_key), 0)];
            power.setText(String.valueOf(freq60.isChecked() ? motor.fKW * 1.2 : motor.fKW));
        }
        // Missing preferences show as 0 or 0.0 rather than as empty fields.
        rpm.setText(String.valueOf(preferences.getInt(getString(R.string.menu_RPM_rated_key), 0)));
        voltage.setText(String.valueOf(preferences.getInt(getString(R.string.menu_voltage_rated_key), 0)));
        current.setText(String.valueOf(preferences.getFloat(getString(R.string.menu_current_rated_float_key), 0f)));
        pf.setText(String.valueOf(preferences.getFloat(getString(R.string.menu_PF_rated_float_key), 0f)));

        return new AlertDialog.Builder(getActivity())
                .setTitle( getString(R.string.menu_motor_title) )
                .setView(view)
                .setPositiveButton( getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast truncates, so "1450.9" stores 1450, and an empty or non-numeric
                        // field becomes 0.
                        int ratedRpm = (int) parse(rpm);
                        int index = findMotor(parse(power), ratedRpm, freq60.isChecked());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.menu_motor_enable_key), enable.isChecked());
                        editor.putInt(getString(R.string.menu_RPM_rated_key), ratedRpm);
                        editor.putInt(getString(R.string.menu_voltage_rated_key), (int) parse(voltage));
                        editor.putFloat(getString(R.string.menu_current_rated_float_key), (float) parse(current));
                        editor.putFloat(getString(R.string.menu_PF_rated_float_key), (float) parse(pf));
                        editor.putBoolean(getString(R.string.motor_freq_is_60_key), freq60.isChecked());
                        // A miss stores false with index 0, so the index key always holds a valid
                        // position and the found flag alone decides whether it is used on the next
                        // open.
                        editor.putBoolean(getString(R.string.motor_found_key), index >= 0);
                        editor.putInt(getString(R.string.menu_in_motor_list_key), Math.max(index, 0));
                        editor.commit();
                    }
                })
                .setNegativeButton( getString(R.string.cancel), null)
                .create();
    }

    /**
     * The entry with the nameplate's power whose synchronous speed is the lowest one above the
     * rated speed, or -1. A 60 Hz nameplate scales the list's power and speeds by 1.2.
     */
    static int findMotor(double kW, int ratedRpm, boolean freq60) {
        // Example: 7.5 kW rated 1450 rpm at 50 Hz; the 7.5 kW entries run at 3000, 1500 and 1000,
        // those above 1450 are 3000 and 1500, and the lower, 1500, gives entry 22. The same motor
        // on a 60 Hz nameplate reads 9 kW and 1750 rpm; scaled speeds 3600, 1800 and 1200 again
        // pick 1800, entry 22.
        double scale = freq60 ? 1.2 : 1.0;
        int found = -1;
        for (int i = 0; i < MotorsList.length; i++) {
            MotorInfo motor = MotorsList[i];
            // The 0.01 tolerance absorbs rounding from the 1.2 scaling. A rated speed of 0 picks
            // the 1000 rpm entry, and a power not in the table, such as 0 from an empty field,
            // leaves -1.
            if (Math.abs(motor.fKW * scale - kW) < 0.01 && motor.nRPM * scale > ratedRpm
                    && (found < 0 || motor.nRPM < MotorsList[found].nRPM)) {
                found = i;
            }
        }
        return found;
    }

    private static double parse(EditText text) {
        try {
            return Double.parseDouble(text.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or unparsable text reads as 0 instead of throwing inside the OK handler.
            return 0;
        }
    }

    @Override
    public void onDismiss( final DialogInterface dialog ) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including Cancel, so setCallback must come before the dialog
        // closes.
        mCallback.onDismiss();
    }
}
