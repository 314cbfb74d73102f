package com.raldanex.pel.config;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/*
 * Saves the last edit of an Edittextpreference so we can restore a valid string later if the edit is not accepted.
 * It is the responsibility of the parent activity to fill mLastValidText correctly.
 * 
 * Usage: Before calling show Dialog, call  setLastValidText(string last valid) for 
 * The preference if you think the restoration might need to be done.
 * 
 */
public class RestorableEditTextPreference extends EditTextPreference
{
	// The last text known to be valid, restored when the dialog is cancelled.
	private String mLastValidText;
	
	 public RestorableEditTextPreference(Context context, AttributeSet attrs,
	            int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public RestorableEditTextPreference(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public RestorableEditTextPreference(Context context) {
	        super(context);
	    }

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// A cancelled edit is undone only when setLastValidText was called. If it was not, the
		// text is left as the superclass set it.
		if (positiveResult == false && mLastValidText != null) {
			this.setText(mLastValidText);
		}
	}

/*
* Called when the text is known to have been set correctly
*/
public void setLastValidText(String text) {
mLastValidText = text;
}
}
