/*
 * Click handler that opens an alert showing the license error text, a space and the given message,
 * with one OK button that only closes it.
 */
package com.renvetor.nicesimpleclock;

import android.app.AlertDialog;
import android.view.View;

class LicenseErrorClickListener implements View.OnClickListener {
	
	final String message;
	final NiceSimpleClockPreferenceActivity activity;
	
	LicenseErrorClickListener(NiceSimpleClockPreferenceActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override public void onClick(View v) {
		new AlertDialog.Builder(activity)
				.setMessage(
						activity.getString(R.string.license_error) + " " + message
				)
				.setNeutralButton(activity.getString(android.R.string.ok), null)
				.show();
	}
}
