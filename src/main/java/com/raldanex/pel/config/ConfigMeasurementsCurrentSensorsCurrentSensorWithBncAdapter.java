/*
 * Edits a single current string stored in SharedPreferences, shown in a text field inside a
 * non-cancelable dialog. onBindDialogView loads the stored value into the field; onClick saves the
 * typed text on OK and, for any other button, writes back the value given to setLastValidCurrent.
 * onDialogClosed then calls the OnDialogDismissed listener, which must be set first because it has
 * no null check.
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
import android.widget.EditText;

import com.raldanex.pel.R;

public class ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter extends DialogPreference {
    private SharedPreferences mPreferences;
    private EditText mCurrent;
    private View mView;
    private String mLastValidCurrent;

    public interface OnDialogDismissed {
        void callback();
    }

    private OnDialogDismissed mOnDialogDismissed;

    public ConfigMeasurementsCurrentSensorsCurrentSensorWithBncAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_current_sensor_with_bnc_adapter);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Without this, back or an outside tap could close the dialog without passing through
        // onClick.
        builder.setCancelable(false);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mView = view;
        mCurrent = mView.findViewById(R.id.edit_text_current);
        // onClick reads this field directly, so it is refreshed at every bind.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String currentString = getCurrentPreference();
        mCurrent.setText(currentString);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);

        // if positive button clicked (OK) then save the user entered value
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final SharedPreferences.Editor editor = mPreferences.edit();
            // The typed text is saved as is; an empty field stores an empty string.
            final String selectedCurrent = mCurrent.getText().toString();
            editor.putString(getContext().getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), selectedCurrent);

            // Stored through the preference's own persistence as well as under the explicit key.
            persistString(selectedCurrent);
            // commit completes before onDialogClosed notifies the listener.
            editor.commit();
        }
        // cancel button clicked, revert the changes to the last valid one.
        else {
            // Any non-positive button reverts to the last valid current.
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(getContext().getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), mLastValidCurrent);
            persistString(mLastValidCurrent);
            editor.commit();
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        mOnDialogDismissed.callback();
    }

    public void setOnDialogDismissed(OnDialogDismissed OnDialogDismissed) {
        mOnDialogDismissed = OnDialogDismissed;
    }

    public String getCurrentPreference() {
        // Lazy loading lets getCurrentPreference be called before the dialog exists.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // Falls back to an empty string when the key is unset.
        return mPreferences.getString(getContext().getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), "");
    }

    public void setLastValidCurrent(String lastValidCurrent) {
        mLastValidCurrent = lastValidCurrent;
    }
}
