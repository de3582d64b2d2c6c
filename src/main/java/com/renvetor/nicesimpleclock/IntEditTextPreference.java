/*
 * Keeps an edit-text setting as an int in the shared preferences, turning it into text for the
 * dialog and parsing typed text back.
 */
package com.renvetor.nicesimpleclock;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edits a setting that the widget reads with getInt, such as a size, a position or a colour.
 */
public class IntEditTextPreference extends EditTextPreference {
	
	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override protected String getPersistedString(String defaultReturnValue) {
		// The given default is ignored, so an unset key shows as 0.
		return String.valueOf(getPersistedInt(0));
	}
	
	/**
	 * Text that is not a whole number is not stored.
	 */
	@Override protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
