/*
 * Handles replies from the license service. A message whose what is 2 sets adShown from arg1,
 * saves a widget id through the activity, and marks donationVerified. If adShown ends false, it
 * also shows the banner, at most once, and the license error. Any other message goes to the base
 * Handler.
 */
package com.renvetor.nicesimpleclock;

import android.os.Handler;
import android.os.Message;

class LicenseHandler extends Handler {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	LicenseHandler(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public void handleMessage(Message msg) {
		switch (msg.what) {
			case 2:
				// arg1 1 sets adShown and saves 929. arg1 0 sets adShown only if 929 was saved
				// earlier. Any other arg1 clears adShown and saves arg1 * 1000000 - arg2; for
				// example arg1 3 and arg2 5 save 2999995.
				if (msg.arg1 == 1) {
					activity.adShown = true;
					activity.saveLastWidgetId(929);
				} else if (msg.arg1 == 0) {
					activity.adShown = (activity.getLastWidgetId() == 929);
				} else {
					activity.adShown = false;
					activity.saveLastWidgetId(msg.arg1 * 1000000 - msg.arg2);
				}
				activity.donationVerified = true;
				// licenseChecked is shared with DeferredCheckRunnable, so whichever runs first
				// shows the banner and the other skips it.
				if (! activity.adShown && ! activity.licenseChecked) {
					activity.licenseChecked = true;
					activity.showAdBanner();
				}
				if (! activity.adShown) {
					// The leading "" makes this string concatenation rather than addition, so arg1
					// 3 and arg2 5 give "35" followed by licenseStatus.
					activity.showLicenseError("" + msg.arg1 + msg.arg2 + activity.licenseStatus);
				}
				break;
			default:
				super.handleMessage(msg);
		}
	}
}
