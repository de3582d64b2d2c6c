/*
 * Runnable that sets the widget's year_offset EditTextPreference to "0".
 * EditTextPreference.setText also persists that value.
 */
package com.renvetor.nicesimpleclock;

import android.preference.EditTextPreference;

class ResetYearOffsetRunnable implements Runnable {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	ResetYearOffsetRunnable(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public void run() {
		((EditTextPreference) activity.findPreference(activity.widgetKeyPrefix + "year_offset")).setText("0");
	}
}
