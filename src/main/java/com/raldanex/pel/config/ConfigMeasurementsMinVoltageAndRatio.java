/*
 * A dialog preference that only sets its layout and turns persistence off, so it stores no value
 * of its own.
 */
package com.raldanex.pel.config;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.raldanex.pel.R;

public class ConfigMeasurementsMinVoltageAndRatio extends DialogPreference {


    public ConfigMeasurementsMinVoltageAndRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_current_or_external_ct);

    }
}
