/*
 * Edits two SharedPreferences entries, a current string and an external-CT flag, through a
 * checkbox and a text field. onBindDialogView loads both values and enables the field only while
 * the box is checked. On OK, onClick stores the typed value, or "5" when the box is unchecked; any
 * other button writes back the values given to setLastValidCurrent and setLastValidExternalCt.
 * onDialogClosed then calls the OnDialogDismissed listener, which has no null check and must be
 * set first.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.raldanex.pel.R;

public class ConfigMeasurementsCurrentSensors5aAdapterBox extends DialogPreference {
    private SharedPreferences mPreferences;
    private CheckBox mExternalCt;
    private EditText mCurrent;
    private View mView;
    /**
     * Values written back when the dialog is closed by any button other than OK.
     */
    private String mLastValidCurrent;
    private boolean mLastValidExternalCt;
    /**
     * Stored as the current whenever the external-CT box is unchecked.
     */
    private String nonExternalDefaultValue = "5";

    public interface OnDialogDismissed {
        void callback();
    }

    private OnDialogDismissed mOnDialogDismissed;

    public ConfigMeasurementsCurrentSensors5aAdapterBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_current_or_external_ct);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Back key and outside taps cannot dismiss the dialog, so it closes through a button
        // handled in onClick.
        builder.setCancelable(false);
    }

    @Override
    protected void onBindDialogView(View view) {
        mView = view;
        mExternalCt = view.findViewById(R.id.check_box_external_ct);
        mCurrent = mView.findViewById(R.id.edit_text_current);
        // onClick edits through this field without a null check, so it is set at every bind.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String currentString = getCurrentPreference();
        final boolean externalCtChecked = getExternalCtPreference();
        mExternalCt.setChecked(externalCtChecked);
        // Sets the field's enabled state directly, because the listener is attached only
        // afterwards and the setChecked call above does not reach it.
        updateExternalCtChecked(externalCtChecked);
        mCurrent.setText(currentString);

        mExternalCt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateExternalCtChecked(b);
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);

        // if positive button clicked (OK) then save the user entered value
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final SharedPreferences.Editor editor = mPreferences.edit();

            //if user checked external CT then save that value
            //if user is not using external CT then save default value 5
            String selectedCurrent = mCurrent.getText().toString();

            // With the box unchecked and "12" typed, "5" is saved and the typed text is discarded.
            if (!mExternalCt.isChecked()) {
                selectedCurrent = nonExternalDefaultValue;
            }

            editor.putString(getContext().getString(R.string.config_measurements_5_a_adapter_box_key), selectedCurrent);
            editor.putBoolean(getContext().getString(R.string.config_measurements_5_a_adapter_box_external_ct_key), mExternalCt.isChecked());

            // Also saved through the preference's own persistence, next to the explicit key.
            persistString(selectedCurrent);
            // commit writes synchronously, so the values are on disk before onDialogClosed
            // notifies the listener.
            editor.commit();
        }
        // cancel button clicked, revert the changes to the last valid one.
        else {
            // Every non-positive button takes this path and restores the last valid pair.
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(getContext().getString(R.string.config_measurements_5_a_adapter_box_key), mLastValidCurrent);
            editor.putBoolean(getContext().getString(R.string.config_measurements_5_a_adapter_box_external_ct_key), mLastValidExternalCt);
            persistString(mLastValidCurrent);
            editor.commit();
        }

    }


    /**
     * The current field is editable only while external CT is checked.
     */
    private void updateExternalCtChecked(boolean b){
        if(b)
            mCurrent.setEnabled(true);
        else
            mCurrent.setEnabled(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        mOnDialogDismissed.callback();
    }

    public void setOnDialogDismissed(OnDialogDismissed OnDialogDismissed) {
        mOnDialogDismissed = OnDialogDismissed;
    }

    public boolean getExternalCtPreference(){
        // Loaded lazily so both getters work before the dialog view has been bound.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // False when nothing has been stored yet.
        return mPreferences.getBoolean(getContext().getString(R.string.config_measurements_5_a_adapter_box_external_ct_key), false);
    }

    public String getCurrentPreference() {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // An empty string when nothing has been stored yet.
        return mPreferences.getString(getContext().getString(R.string.config_measurements_5_a_adapter_box_key), "");
    }

    public void setLastValidCurrent(String lastValidCurrent) {
        mLastValidCurrent = lastValidCurrent;
    }
    public void setLastValidExternalCt(boolean lastValidExternalCt) {
        mLastValidExternalCt = lastValidExternalCt;
    }
}
