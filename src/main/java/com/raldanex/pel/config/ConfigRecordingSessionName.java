package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldanex.pel.R;

public class ConfigRecordingSessionName extends DialogPreference 
{
	// The maximum length of the session name changes depending on whether auto-increment is selected
	private int mMaxStringLen;

	// Contains string launched in a Toast when a user just entered an invalid character.
	private String  mstrLastInvalidSessionNameMessage;

	/**
	 * Marker appended to a saved name when auto-increment is on. containsAutoIncrement also uses
	 * it inside a regex, where '%' and 'd' match literally.
	 */
	private static String autoIncrementString = "%d";

	// Check box for whether to auto-increment session name or not.
	private CheckBox mAutoIncrement;

	// Value corresponding to the auto increment check box.
	private boolean  mAutoIncrementPreference;

	// Called whenever the session name dialog is closed.
	private OnDialogDismissed mOnDialogDismissed;

	// Main dialog view
	private View mView;

	// The preference associated with this class.
	private SharedPreferences mPreferences;

	// This maintains the state of the last session name text box before user
	// edited it again.  This is needed in case the edit is disallowed.
	private String mLastEditedValidSessionName;

	// This is the most recent valid session name that the original activity
	// should have sent to this class already.
	private String mLastValidSessionName;

	// Keep track of preferences menu entry text box
	private EditText mSessionName;

	// Label showing the maximum session name length
	private TextView mSessionMaxLenTextView; 

	/**
	 * Cursor positions captured before the last accepted edit. They are reapplied when an edit is
	 * rejected.
	 */
	private int mLastSelectionStart;
	private int mLastSelectionEnd;
	/**
	 * Set while this class rewrites the text box itself. This stops the watcher from treating its
	 * own setText as a user edit.
	 */
	private boolean mbInMiddleOfCorrectingSessionName;

	// Pass this interface as an argument to setOnDialogDismissed to perform arbitrary functions
	// when the parent activity needs to know that the session name dialog is closed.
	public interface OnDialogDismissed {
		public void callback();
	}

	public ConfigRecordingSessionName(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_recording_session_name);
		mbInMiddleOfCorrectingSessionName = false;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		super.onPrepareDialogBuilder(builder);
		// The back key cannot dismiss the dialog, so it closes only through the buttons and
		// onClick always runs one of its two branches.
		builder.setCancelable(false);
	}

	/**
	 * This method redefines what we see when the preference dialog pops up.
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Link to my main view, this must be set.
		mView = view;

		// Link to the preferences auto-increment check box
		mAutoIncrement = view.findViewById(R.id.config_recording_session_name_auto_increment);

		// Keep pointers to the text box and the session max len so we can update
		// these accordingly later.
		mSessionName = mView.findViewById(R.id.edit_text_session_name);
		mSessionMaxLenTextView = mView.findViewById(R.id.show_text_session_max_len);
		
		// Show the previous defaults for the auto-increment check box and text box.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// Never null, because getSessionNamePreference returns "" when the key is missing.
		String originalDefaultSessionName = getSessionNamePreference();
		mAutoIncrementPreference = containsAutoIncrement(originalDefaultSessionName);
		// The stored "%d" suffix is never shown. The check box stands for it, and onClick adds it
		// back.
		String sessionName = hideAutoIncrement(originalDefaultSessionName);
		mLastEditedValidSessionName = sessionName; 
		mSessionName.setText(sessionName);
		mAutoIncrement.setChecked(mAutoIncrementPreference);
		// Needs mLastEditedValidSessionName and mSessionMaxLenTextView set above, because it may
		// clip the former.
		SetMaxLenBasedOnAutoIncrement();

		TextWatcher watcher = new TextWatcher(){
			/**
			 * Does the following:
			 * - Disallow names that are too long or contain special characters
			 * - Keep track of the cursor placement during the updates of the text box so we can keep
			 *   it in the same place as the user's first edit.
			 */
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {

				// Skipped during a correction, so the saved state stays the last valid text and
				// not the rejected one.
				if (!mbInMiddleOfCorrectingSessionName) {
					mLastEditedValidSessionName = mSessionName.getText().toString();	// Keep track of the most recent edit.
					mLastSelectionStart = mSessionName.getSelectionStart();
					mLastSelectionEnd = mSessionName.getSelectionEnd();
				}
			}
			@Override
			public void onTextChanged	(CharSequence s, int start, int before, int count) {

				if (mbInMiddleOfCorrectingSessionName) {
					return;
				}
				String sessionName = mSessionName.getText().toString(); // This is new edit we just received.

				if (isValidSessionName(sessionName)) {
					mLastEditedValidSessionName = sessionName;
				} else {

					// setText below re-enters this watcher. The flag makes those nested calls
					// return at once, with no loop and no second toast.
					mbInMiddleOfCorrectingSessionName = true;
					mSessionName.setText(mLastEditedValidSessionName);
					// These positions were taken from mLastEditedValidSessionName, so they fit the
					// restored text.
					mSessionName.setSelection(mLastSelectionStart, mLastSelectionEnd);
					mbInMiddleOfCorrectingSessionName = false;
					// The message was set by isValidSessionName for whichever rule failed.
					Toast.makeText(getContext(), mstrLastInvalidSessionNameMessage, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void afterTextChanged (Editable s) {
			}
		};

		// Respond to check box changes later on
		mAutoIncrement.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoIncrementPreference = mAutoIncrement.isChecked(); // This gives the state of the auto-increment checkbox
				SetMaxLenBasedOnAutoIncrement();
			}

		});
		mSessionName.addTextChangedListener(watcher);
	}

	/**
	 * Returns true if session name is valid.
	 * Valid means:
	 * - length is within boundary
	 * - disallowed characters are not present
	 * @param sessionName
	 */
	private boolean isValidSessionName(String sessionName) {
		// Session name should contain <= MaxChar
		if (sessionName.length() <= mMaxStringLen) {
			if (containsNotAllowedSessionChars(sessionName)) {
				return false;
			} else {
				return true;
			}
		} else {
			// String too long
			mstrLastInvalidSessionNameMessage = this.getContext().getString(R.string.config_recording_session_name_message, mMaxStringLen);
			return false;
		}		

	}

	/**
	 * Returns false if session name doesn't contain disallowed characters.
	 * Called after the user modifies the field.
	 * Note that a space is allowed.
	 * @param sessionName in question
	 * @return true if finds a violation
	 */
	private boolean containsNotAllowedSessionChars(String sessionName) {
		// Session name should not contain special character. Note that
		// space is not a special character.
		final char[] disallowedchars = {'<','>',':','?','*','|', '"','\\', '/', '-', '%'}; 
		boolean bContainsSpecialChar = false;
		int i;

		// Need to get this over each character later
		int sessionNameLen = sessionName.length();
		// Stops at the first disallowed character, so the message names only that one. '%' is
		// rejected, so typed text can never form the "%d" marker.
		for (i = 0; i  < sessionNameLen && !bContainsSpecialChar ; i++) {
			// Get next sessionName char
			char cSessionName = sessionName.charAt(i);

			// Loop to see if cSessionName is one of the disallowed chars
			for (char cDisallowed: disallowedchars) {
				if (cSessionName == cDisallowed) {
					bContainsSpecialChar = true;
					mstrLastInvalidSessionNameMessage = this.getContext().getString(R.string.char_not_valid, cSessionName );
					break;
				}
			}
		}
		return bContainsSpecialChar;
	}


	/**
	 * Update the mMaxStrLen limits based on the checked status of mAutoIncrement.
	 * Also update the label in mSessionMaxLenTextView
	 */
	private void SetMaxLenBasedOnAutoIncrement() {


		// Set current limits and display the session maximum names.
		if (mAutoIncrementPreference) {
			// Auto-increment leaves 5 fewer characters, so a 38-character name is cut to 35 when
			// the box is checked.
			mMaxStringLen = 35;
		} else {
			mMaxStringLen = 40;
		}

		// Tell the user the maximum session name length
		String sMessage = this.getContext().getString(R.string.config_recording_session_name_message, mMaxStringLen);
		mSessionMaxLenTextView.setText(sMessage);


		// Clipped last valid string if we need to.  This is only needed if the
		// clipped string I am currently seeing is too long.
		if (mLastEditedValidSessionName.length() > mMaxStringLen) {
			// Cutting an already valid name keeps it valid, since this removes characters and adds
			// none.
			mLastEditedValidSessionName = mLastEditedValidSessionName.substring(0, mMaxStringLen);
			mSessionName.setText(mLastEditedValidSessionName );
		}
	}

	/**
	 * When the user taps OK or cancel on the dialog, respond by updating SharedPreferences.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Implement default behavior.
		super.onClick(dialog, which);

		SharedPreferences.Editor ed;

		// Responds to either setting the session name
		if (which == AlertDialog.BUTTON_POSITIVE) {

			// Retrieve session name from the setting
			ed = mPreferences.edit();
			String sessionName = mSessionName.getText().toString();

			// Append auto-increment string is user wants it

			if (mAutoIncrement.isChecked() && !containsAutoIncrement( sessionName )) {
				// Added only once. The length check never counts these 2 characters.
				sessionName += autoIncrementString;
			}
			ed.putString(this.getContext().getString(R.string.config_recording_session_name_key), sessionName);
			this.persistString(sessionName); // Permanently saves the name.
			ed.commit();
			
		} else { 

			// Disallow the edit and restore the last session that we know to be valid.
			ed = mPreferences.edit();
			// This restores the value given to setLastValidSessionName, which must be called
			// before the dialog is shown.
			ed.putString(this.getContext().getString(R.string.config_recording_session_name_key), mLastValidSessionName);

			this.persistString(mLastValidSessionName); // Permanently saves the name.
			ed.commit();
		}
	}

	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);
		// setOnDialogDismissed must have been called first. There is no null check.
		mOnDialogDismissed.callback();
	}


	/**
	 * Returns true if auto-increment string in sessionName
	 */
	private static boolean containsAutoIncrement (String sessionName) {
		return sessionName.matches(".*" + autoIncrementString + "$");
	}
	/**
	 * Returns the string with auto-increment removed form it.
	 * @param sessionNameWithAutoIncrement
	 * @return sessionNameWithAutoIncrement with the auto-increment portion removed.
	 * 
	 */
	public static String hideAutoIncrement (String sessionNameWithAutoIncrement) {

		if (containsAutoIncrement(sessionNameWithAutoIncrement)) {
			// Removes the 2-character "%d" suffix, so "Run%d" becomes "Run".
			return sessionNameWithAutoIncrement.substring(0, sessionNameWithAutoIncrement.length() - 2);

		} else {
			return sessionNameWithAutoIncrement;
		}
	}

	/**
	 * Item to perform when the dialog is closed
	 * @param onDialogDismissed
	 */
	public void setOnDialogDismissed (OnDialogDismissed onDialogDismissed)
	{
		mOnDialogDismissed = onDialogDismissed;
	}
	/*
	 * Returns the session name preference, or an empty string when it is not set.
	 */
	public String getSessionNamePreference() {
		// Loaded lazily because this may be called before onBindDialogView has set mPreferences.
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		}
		return mPreferences.getString(this.getContext().getString(R.string.config_recording_session_name_key), "");
	}
	
	/**
	 * Set the last known good value of the session name
	 * @param sessionName
	 */
	public void setLastValidSessionName(String sessionName) {
		mLastValidSessionName = sessionName;
	}
}
