/*
 * Click handler that passes its stored PreferenceScreen to the activity's showScreen. It returns
 * true, so the clicked preference does not run its own default handling.
 */
package com.renvetor.nicesimpleclock;

import android.preference.Preference;
import android.preference.PreferenceScreen;

class PreferenceScreenClickListener implements Preference.OnPreferenceClickListener {
	final PreferenceScreen screen;
	final NiceSimpleClockPreferenceActivity activity;
	
	PreferenceScreenClickListener(NiceSimpleClockPreferenceActivity activity, PreferenceScreen screen) {
		this.activity = activity;
		this.screen = screen;
	}
	
	@Override public boolean onPreferenceClick(Preference pref) {
		activity.showScreen(screen);
		return true;
	}
}
