package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raldanex.pel.R;

/**
 * Configuration option for the nominal voltage and ratio settings
 */
public class ConfigMeasurementsNominalVoltageAndRatio extends DialogPreference
{
    /**
     * To be called when the dialog is dismissed
     */
    public interface OnDialogDismissed
    {
        /**
         * Dialog has disappeared
         */
        void callback();
    }

    // The view displayed in the dialog
    private View mView;
    // The voltages entered in the dialog
    private EditText mPrimaryVoltage;
    private EditText mSecondaryVoltage;
    // The type of voltage selected
    private RadioGroup mPrimaryPhase;
    private RadioGroup mSecondaryPhase;
    // The last voltage associated with a valid edit
    private String mLastValidPrimaryVoltage;
    private String mLastValidSecondaryVoltage;
    // The last type of phase associated with a valid edit
    private int mLastValidPrimaryPhase;
    private int mLastValidSecondaryPhase;
    //The currently selected distribution system type
    private String mDistributionSystem;
    // Access to the stored preference values
    private SharedPreferences mPreferences;
    // Called when the dialog is dismissed
    private OnDialogDismissed mOnDialogDismissed;

    /**
     * Constructor
     *
     * @param context The context this preference is used in
     * @param attrs   Parameters collected from the XML definition
     */
    public ConfigMeasurementsNominalVoltageAndRatio(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Use the view created in the XML file
        setDialogLayoutResource(R.layout.preference_nominal_voltages_and_ratio);
    }

    /**
     * Back cannot close the dialog, so it ends only through a button and onClick either saves the
     * entries or restores the last valid ones.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        // Disable auto-reject using the back button
        builder.setCancelable(false);
    }

    /**
     * Runs each time the dialog opens. setDistributionSystem must have been called first, since
     * its value is compared below with no null check.
     */
    @Override
    protected void onBindDialogView(View view)
    {
        // Save the view
        mView = view;

        // Access the elements in the dialog
        mPrimaryVoltage = mView.findViewById(R.id.edit_text_primary_voltage);
        mSecondaryVoltage = mView.findViewById(R.id.edit_text_secondary_voltage);
        mPrimaryPhase = mView.findViewById(R.id.radio_group_primary_phase);
        mSecondaryPhase = mView.findViewById(R.id.radio_group_secondary_phase);
        RadioButton primaryPhaseToPhase = mView.findViewById(R.id.radio_button_primary_phase_to_phase);
        RadioButton primaryPhaseToNeutral = mView.findViewById(R.id.radio_button_primary_phase_to_neutral);
        RadioButton secondaryPhaseToPhase = mView.findViewById(R.id.radio_button_secondary_phase_to_phase);
        RadioButton secondaryPhaseToNeutral = mView.findViewById(R.id.radio_button_secondary_phase_to_neutral);

        // Access the stored preference values
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Show the current setting in the dialog
        mPrimaryVoltage.setText(getCurrentPrimaryVoltage());
        mSecondaryVoltage.setText(getCurrentSecondaryVoltage());
        // A stored phase of 0 means phase-to-phase and any other value means phase-to-neutral.
        // With nothing stored, both phases default to 0.
        if (getCurrentPrimaryPhase() == 0)
        {
            mPrimaryPhase.check(R.id.radio_button_primary_phase_to_phase);
        }
        else
        {
            mPrimaryPhase.check(R.id.radio_button_primary_phase_to_neutral);
        }
        if (getCurrentSecondaryPhase() == 0)
        {
            mSecondaryPhase.check(R.id.radio_button_secondary_phase_to_phase);
        }
        else
        {
            mSecondaryPhase.check(R.id.radio_button_secondary_phase_to_neutral);
        }

        // Only phase-to-neutral can be selected
        if (mDistributionSystem.equals("0"))
        {
            // This runs after the stored phases are applied, so for distribution system "0" the
            // forced phase-to-neutral choice replaces them. The disabled buttons stop the user
            // from changing it back.
            primaryPhaseToPhase.setEnabled(false);
            secondaryPhaseToPhase.setEnabled(false);

            // Check phase-to-neutral
            mPrimaryPhase.check(R.id.radio_button_primary_phase_to_neutral);
            mSecondaryPhase.check(R.id.radio_button_secondary_phase_to_neutral);
        }
        // Secondary phase-to-neutral cannot be selected
        else if (mDistributionSystem.equals("2") || mDistributionSystem.equals("3")
                || mDistributionSystem.equals("4") || mDistributionSystem.equals("5")
                || mDistributionSystem.equals("8"))
        {
            // The button is disabled, so a stored phase-to-neutral gives way to phase-to-phase.
            secondaryPhaseToNeutral.setEnabled(false);
            mSecondaryPhase.check(R.id.radio_button_secondary_phase_to_phase);
        }
        // No phase type can be changed
        else if (mDistributionSystem.equals("14") || mDistributionSystem.equals("15")
                || mDistributionSystem.equals("16"))
        {
            // All four buttons are disabled, so the stored selection shown above cannot be
            // changed. Any other distribution system value leaves every button enabled.
            primaryPhaseToPhase.setEnabled(false);
            primaryPhaseToNeutral.setEnabled(false);
            secondaryPhaseToPhase.setEnabled(false);
            secondaryPhaseToNeutral.setEnabled(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);

        // If the positive button was pressed
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            // Get the editor
            SharedPreferences.Editor editor = mPreferences.edit();

            // Get the new nominal voltages and ratio settings entered in the dialog
            String primaryVoltage = mPrimaryVoltage.getText().toString();
            // Voltages are stored as entered text; nothing here parses or range-checks them, so an
            // empty field stores an empty string.
            String secondaryVoltage = mSecondaryVoltage.getText().toString();
            // Encoded as 0 for phase-to-phase and 1 otherwise, including when no button is checked
            // (getCheckedRadioButtonId returns -1). This matches the 0 test used when the dialog
            // is bound.
            int primaryPhase = (R.id.radio_button_primary_phase_to_phase != mPrimaryPhase.getCheckedRadioButtonId() ? 1
                    : 0);
            int secondaryPhase = (R.id.radio_button_secondary_phase_to_phase != mSecondaryPhase
                    .getCheckedRadioButtonId() ? 1
                    : 0);

            // Store the user changes to the setting
            editor.putString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),
                    primaryVoltage);
            editor.putInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key),
                    primaryPhase);
            editor.putString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key),
                    secondaryVoltage);
            editor.putInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key),
                    secondaryPhase);
            // commit writes synchronously, so the new values are stored before onDialogClosed runs
            // the dismissal callback.
            editor.commit();
        }
        else
        {
            // Get the editor
            SharedPreferences.Editor editor = mPreferences.edit();

            // Restore the last valid settings
            editor.putString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),
                    mLastValidPrimaryVoltage);
            // The restored values come from setLastValidCurrent, which must be called before the
            // dialog opens. Until then the voltages are null, which removes those keys, and the
            // phases are 0, meaning phase-to-phase.
            editor.putInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key),
                    mLastValidPrimaryPhase);
            editor.putString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key),
                    mLastValidSecondaryVoltage);
            editor.putInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key),
                    mLastValidSecondaryPhase);
            editor.commit();
        }
    }

    /**
     * setOnDialogDismissed must be called before the dialog closes, because the callback is
     * invoked with no null check.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Close the dialog
        super.onDialogClosed(positiveResult);

        // Report that the dialog is dismissed
        mOnDialogDismissed.callback();
    }

    /**
     * Set the callback called when the dialog is closed
     *
     * @param callback Called when the dialog is dismissed
     */
    public void setOnDialogDismissed(OnDialogDismissed callback)
    {
        // Save the callback
        mOnDialogDismissed = callback;
    }

    /**
     * Get the current primary voltage setting
     *
     * @return String representation of the current setting
     */
    public String getCurrentPrimaryVoltage()
    {
        // Loaded lazily so these getters work before the dialog has ever been bound.
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // Returns an empty string when no voltage has been stored.
        String setting = mPreferences.getString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key),
                "");

        return setting;
    }

    /**
     * Get the current secondary voltage setting
     *
     * @return String representation of the current setting
     */
    public String getCurrentSecondaryVoltage()
    {
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        String setting = mPreferences.getString(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key),
                "");

        return setting;
    }

    /**
     * Get the current primary phase setting
     *
     * @return The current setting
     */
    public int getCurrentPrimaryPhase()
    {
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // Defaults to 0, phase-to-phase, when nothing has been stored.
        int setting = mPreferences.getInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key),
                0);

        return setting;
    }

    /**
     * Get the current secondary phase setting
     *
     * @return The current setting
     */
    public int getCurrentSecondaryPhase()
    {
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        int setting = mPreferences.getInt(getContext().getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key),
                0);

        return setting;
    }

    /**
     * Set the last current setting that was valid
     *
     * @param primaryVoltage   Last valid primary voltage
     * @param primaryPhase     Last valid primary phase type
     * @param secondaryVoltage Last valid secondary voltage
     * @param secondaryPhase   Last valid secondary phase type
     */
    public void setLastValidCurrent(String primaryVoltage, int primaryPhase, String secondaryVoltage,
                                    int secondaryPhase)
    {
        // Save the current setting
        mLastValidPrimaryVoltage = primaryVoltage;
        mLastValidPrimaryPhase = primaryPhase;
        mLastValidSecondaryVoltage = secondaryVoltage;
        mLastValidSecondaryPhase = secondaryPhase;
    }

    /**
     * Set the current distribution system type
     *
     * @param distributionSystem The distribution system type
     */
    public void setDistributionSystem(String distributionSystem)
    {
        mDistributionSystem = distributionSystem;
    }
}
