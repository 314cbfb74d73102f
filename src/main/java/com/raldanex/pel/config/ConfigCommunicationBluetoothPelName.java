/*
 * Lets the user edit the device's Bluetooth name in a dialog, where a fixed model prefix is shown
 * and only the suffix can be edited. The prefix comes from the stored instrument model label. When
 * the dialog is bound, the stored name is loaded without its prefix. Pressing the positive button
 * stores prefix plus suffix in shared preferences. Any other button writes back the last valid
 * name that the caller supplied. Every close then notifies the registered callback.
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
import android.widget.TextView;

import com.raldanex.pel.R;

public class ConfigCommunicationBluetoothPelName extends DialogPreference {

    public interface OnDialogDismissed {
        public void callback();
    }

    private EditText mBluetoothPelName;
    /**
     * This is the value written back when the dialog closes through any button other than the
     * positive one. Only the caller sets it, through setLastValidBluetoothPelName.
     */
    private String mLastValidBluetoothPelName;
    private SharedPreferences mPreferences;
    private View mView;
    /**
     * This callback runs on every close and must be set before the dialog closes, because
     * onDialogClosed calls it without a null check.
     */
    private OnDialogDismissed mOnDialogDismissed;

    public ConfigCommunicationBluetoothPelName(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_bluetooth_pel_name);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        // Back and outside touches cannot dismiss the dialog, so it closes through its buttons,
        // which onClick handles.
        builder.setCancelable(false);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        mView = view;

        TextView textViewPrefix = mView.findViewById(R.id.bluetooth_pel_name_prefix);
        mBluetoothPelName = mView.findViewById(R.id.edit_text_bluetooth_pel_name);
        // Preferences are cached here because getModelName and onClick both read this field.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        String deviceName = getModelName();
        textViewPrefix.setText(deviceName);
        // Only the part after the model prefix is shown. For example, with prefix "PEL113", a
        // stored "PEL113Lab" shows "Lab". A name without the prefix is shown whole.
        String currentName = getCurrentBluetoothPelName();
        mBluetoothPelName.setText(currentName.startsWith(deviceName) ? currentName.substring(deviceName.length()) : currentName);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences.Editor preferences = mPreferences.edit();
            // Prefix "PEL112" with the typed text "Lab" stores "PEL112Lab". An unknown model gives
            // an empty prefix, so the typed text is stored as is.
            String deviceName = getModelName() + mBluetoothPelName.getText().toString();
            preferences.putString(getContext().getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key), deviceName);
            // commit() writes to storage before it returns.
            preferences.commit();
        }
        else {
            // This covers the negative button and any other non-positive button.
            SharedPreferences.Editor preferences = mPreferences.edit();
            preferences.putString(getContext().getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key), mLastValidBluetoothPelName);
            preferences.commit();
        }
    }

    @Override
    protected void onDialogClosed(boolean result)
    {
        super.onDialogClosed(result);
        mOnDialogDismissed.callback();

    }

    public void setOnDialogDismissed(OnDialogDismissed onDialogDismissed) {
        this.mOnDialogDismissed = onDialogDismissed;
    }

    public String getCurrentBluetoothPelName()  {
        // Preferences are loaded lazily because this can be called before onBindDialogView sets
        // the field. An empty string is returned when no name is stored.
        if (mPreferences == null) mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        return mPreferences.getString(getContext().getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key) , "");
    }

    public void setLastValidBluetoothPelName(String lastValidBluetoothPelName) {
        mLastValidBluetoothPelName = lastValidBluetoothPelName;
    }

    public String getLastValidBluetoothPelName() {
        return mLastValidBluetoothPelName;
    }

    /**
     * Maps the stored model label to the name prefix, so "PEL 113 CA" gives "PEL113". A missing or
     * unlisted label gives an empty prefix. This method needs mPreferences to be set already.
     */
    private String getModelName() {
        String modelLabel = mPreferences.getString(getContext().getString(R.string.config_instrument_about_instrument_model_key) , "");
        String result = "";
        switch (modelLabel) {
            case "PEL 112 AEMC":
            case "PEL 112 CA":
                result = "PEL112";
                break;
            case "PEL 113 AEMC":
            case "PEL 113 CA":
                result = "PEL113";
                break;
            case "PEL 115 AEMC":
                result = "PEL115";
                break;
            case "PEL 103 AEMC":
                result = "PEL103";
                break;
            case "PEL 102 AEMC":
                result = "PEL102";
                break;
            case "PEL 104 AEMC":
                result = "PEL104";
                break;
            case "PEL 105 AEMC":
                result = "PEL105";
                break;
            case "PEL 106 AEMC":
                result = "PEL106";
                break;
        }
        return result;
    }
}
