/*
 * Handles the app picker that opens from the time or date click-action preference of the
 * preference activity; isTimeAction, fixed at construction, picks which one. When a package is
 * picked, its name is stored under the widget's time or date action key plus the "_package_name"
 * suffix. When the picker is dismissed, the action preference is rewritten from the value that
 * TimeActionClickListener or DateActionClickListener stored in the activity before the dialog
 * opened. Both paths catch any exception and show a short retry toast instead, and send the error
 * to ACRA without crashing.
 */
package com.renvetor.nicesimpleclock;

import android.preference.Preference;
import android.widget.Toast;

import com.renvetor.common.AppPickerListener;

import org.acra.ACRA;

class ActionSelectionCallback implements AppPickerListener {
	
	/**
	 * Decides whether the time_onclick_action keys or the date_onclick_action keys are read and
	 * written.
	 */
	final boolean isTimeAction;
	final NiceSimpleClockPreferenceActivity activity;
	
	ActionSelectionCallback(NiceSimpleClockPreferenceActivity activity, boolean isTimeAction) {
		this.activity = activity;
		this.isTimeAction = isTimeAction;
	}
	
	@Override public void onPickerDismissed() {
		// If no value was recorded before the dialog opened, there is nothing to compare against,
		// so nothing is rewritten.
		if ((isTimeAction && activity.timeActionBeforeDialog == null) || (! isTimeAction && activity.dateActionBeforeDialog == null)) {
			return;
		}
		// The flag is set before the rewrite and cleared after the try/catch. A failed rewrite
		// therefore still clears it.
		activity.updatesSuppressed = true;
		try {
			if (isTimeAction) {
				// The check uses contains rather than equals, so it also matches a value carrying
				// the "_with_tricky_change" suffix from the click listener. For example, alternate
				// action "X" was stored as "X_with_tricky_change"; that contains "X", so plain "X"
				// is written back.
				if (activity.timeActionBeforeDialog.contains(activity.alternateOnClickAction)) {
					activity.findPreference(activity.widgetKeyPrefix + "time_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "time_onclick_action", activity.alternateOnClickAction).commit();
				} else {
					activity.findPreference(activity.widgetKeyPrefix + "time_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "time_onclick_action", activity.defaultOnClickAction).commit();
				}
				
				Preference preference = activity.findPreference(activity.widgetKeyPrefix + "time_onclick_action");
				
				// The preference is removed from rootScreen and added again after the commit.
				activity.rootScreen.removePreference(preference);
				activity.rootScreen.addPreference(preference);
			} else {
				if (activity.dateActionBeforeDialog.contains(activity.alternateOnClickAction)) {
					activity.findPreference(activity.widgetKeyPrefix + "date_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "date_onclick_action", activity.alternateOnClickAction).commit();
				} else {
					activity.findPreference(activity.widgetKeyPrefix + "date_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "date_onclick_action", activity.defaultOnClickAction).commit();
				}
				
				Preference preference = activity.findPreference(activity.widgetKeyPrefix + "date_onclick_action");
				
				activity.rootScreen.removePreference(preference);
				activity.rootScreen.addPreference(preference);
			}
		} catch (Exception e) {
			// The user sees only a retry toast; the exception itself goes to ACRA as a silent
			// report.
			Toast.makeText(activity, activity.getString(R.string.toast_operation_failed_please_retry), Toast.LENGTH_SHORT).show();
			ACRA.getErrorReporter().handleSilentException(e);
		}
		activity.updatesSuppressed = false;
	}
	
	/**
	 * Only the package name is stored here, under its own "_package_name" key. The action
	 * preference's editor is used just to reach the shared preferences.
	 */
	@Override public void onPackageSelected(String selectedActionPackageName) {
		try {
			if (isTimeAction) {
				activity.findPreference(activity.widgetKeyPrefix + "time_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "time_onclick_action_package_name", selectedActionPackageName).commit();
			} else {
				activity.findPreference(activity.widgetKeyPrefix + "date_onclick_action").getEditor().putString(activity.widgetKeyPrefix + "date_onclick_action_package_name", selectedActionPackageName).commit();
			}
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.toast_operation_failed_please_retry), Toast.LENGTH_SHORT).show();
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
}
