/*
 * Application start-up that initialises ACRA crash reporting unless testingMode is set. The
 * annotation configures ACRA to send JSON reports with HTTP PUT and to show a toast when a crash
 * is caught.
 */
package com.renvetor.nicesimpleclock;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON,
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		formUri = "http://crashreport.example/crash-report/acra-nicesimpleclock"
)

public class NiceSimpleClockApplication extends Application {
	/**
	 * Static flag read by other classes to skip ACRA and Flurry calls.
	 */
	public static boolean testingMode = false;
	@Override public void onCreate() {
		if ("dEQ0UnFEcE00RngzVGZXbDNNWHZFNmc6MA".equals("")) {
			testingMode = true;
		}
		
		try {
			if (! testingMode) {
				ACRA.init(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The base onCreate runs after ACRA has been set up.
		super.onCreate();
	}
}
