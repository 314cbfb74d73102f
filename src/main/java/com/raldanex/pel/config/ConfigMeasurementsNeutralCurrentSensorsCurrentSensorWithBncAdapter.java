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

import com.raldanex.pel.R;

/**
 * Configuration option for the current sensor current sensor with BNC adapter
 */
public class ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter extends DialogPreference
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
    // The current setting shown
    private EditText mCurrent;
    // The last current setting that was valid
    private String mLastValidCurrent;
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
    public ConfigMeasurementsNeutralCurrentSensorsCurrentSensorWithBncAdapter(Context context, AttributeSet attrs)
    {
        // Builds the dialog from the layout resource; the EditText looked up in onBindDialogView
        // must exist in that layout.
        super(context, attrs);

        // Use the view created in the XML file
        setDialogLayoutResource(R.layout.preference_current_sensor_with_bnc_adapter);
    }

    /**
     * Back cannot close the dialog, so it ends only through a button and onClick either saves the
     * entry or restores the last valid value.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        // Disable auto-reject using the back button
        builder.setCancelable(false);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        mView = view;

        // Save the views and layouts
        mCurrent = view.findViewById(R.id.edit_text_current);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Display the current settings
        String setting = getCurrentPreference();
        // Shows an empty field when nothing has been stored, since getCurrentPreference defaults
        // to an empty string.
        mCurrent.setText(setting);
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

            // Set the current setting
            String current = mCurrent.getText().toString();
            // Stored as typed; nothing here parses or range-checks it, so an empty field stores an
            // empty string.
            editor.putString(getContext().getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), current);

            // Set the setting so that it is written with this dialog
            persistString(current);

            // commit writes synchronously, so the value is in storage before onDialogClosed runs
            // the dismissal callback.
            editor.commit();
        }
        // The cancel button was pressed
        else
        {
            // Get the editor
            SharedPreferences.Editor editor = mPreferences.edit();

            // Set the current setting back to what it was when the user started editing it
            editor.putString(getContext().getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), mLastValidCurrent);

            // Set the setting so that it is put back with this dialog
            persistString(mLastValidCurrent);

            // The restored value comes from setLastValidCurrent, which must be called before the
            // dialog opens; a null there removes the key, and later reads return an empty string.
            editor.commit();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // setOnDialogDismissed must be called before the dialog closes, because the callback is
        // invoked with no null check.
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
     * Get the current value of the setting
     *
     * @return String representation of the current setting
     */
    public String getCurrentPreference()
    {
        // Loaded lazily so this getter works before the dialog view has ever been bound.
        if (mPreferences == null)
        {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        String setting = mPreferences.getString(getContext().getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), "");

        return setting;
    }

    /**
     * Set the last current setting that was valid
     *
     * @param current Current setting
     */
    public void setLastValidCurrent(String current)
    {
        // Save the current setting
        mLastValidCurrent = current;
    }
}
