/*
 * Runnable that calls the activity's updateClock when it runs.
 */
package com.renvetor.nicesimpleclock;

class ActivityRefreshRunnable implements Runnable {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	ActivityRefreshRunnable(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public void run() {
		activity.updateClock();
	}
}
