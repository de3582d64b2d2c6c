/*
 * Runs when the time click-action preference is tapped, before its normal click handling. It
 * stores the current value in the activity's timeActionBeforeDialog, and ActionSelectionCallback
 * reads it when the picker is dismissed.
 */
package com.renvetor.nicesimpleclock;

import android.preference.Preference;

class TimeActionClickListener implements Preference.OnPreferenceClickListener {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	TimeActionClickListener(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public boolean onPreferenceClick(Preference preference) {
		String curValue = activity.prefs.getString(activity.widgetKeyPrefix + "time_onclick_action", "do nothing");
		
		// When the stored value is exactly the alternate action, a suffix is added so the value no
		// longer equals it while the dialog is open. The callback later matches the suffixed value
		// with contains.
		if (curValue.equals(activity.alternateOnClickAction)) {
			activity.findPreference(activity.widgetKeyPrefix + "time_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "time_onclick_action", activity.alternateOnClickAction + "_with_tricky_change").commit();
		}
		
		activity.timeActionBeforeDialog = activity.prefs.getString(activity.widgetKeyPrefix + "time_onclick_action", "do nothing");
		// Returning false lets the preference go on with its normal click handling.
		return false;
	}
}
