/*
 * Fallback that shows the ad banner at most once, guarded by the licenseChecked flag it shares
 * with LicenseHandler.
 */
package com.renvetor.nicesimpleclock;

class DeferredCheckRunnable implements Runnable {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	DeferredCheckRunnable(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public void run() {
		if (! activity.adShown && ! activity.licenseChecked) {
			activity.licenseChecked = true;
			activity.showAdBanner();
		}
	}
}
