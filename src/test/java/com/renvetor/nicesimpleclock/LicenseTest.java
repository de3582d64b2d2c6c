/*
 * Tests the settings screen's licence handling: the answer from a bound licence service, answers
 * handed to LicenseHandler directly, and the banner that shows when no answer comes within five
 * seconds.
 */
package com.renvetor.nicesimpleclock;

import static com.renvetor.nicesimpleclock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	
	static boolean shown(NiceSimpleClockPreferenceActivity activity, int viewId) {
		return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
	}
	
	/** The settings screen of widget 7 with the licence app missing, so that no answer comes. */
	static NiceSimpleClockPreferenceActivity withoutLicenseApp() {
		// Makes bindService fail, so licenseStatus is false and only the answers the test gives
		// arrive.
		shadowOf(app()).declareComponentUnbindable(NiceSimpleClockPreferenceActivity.LICENSE_SERVICE);
		return Robolectric.buildActivity(NiceSimpleClockPreferenceActivity.class,
				new Intent(app(), NiceSimpleClockPreferenceActivity.class).putExtra("appWidgetId", 7)).setup().get();
	}
	
	static void answer(NiceSimpleClockPreferenceActivity activity, int arg1, int arg2) {
		// Skips the service: the message goes straight into a new LicenseHandler for this
		// activity.
		new LicenseHandler(activity).handleMessage(Message.obtain(null, 2, arg1, arg2));
	}
	
	@Test public void theLicenceAppsRefusalShowsTheBannerAndALicenceErrorWithItsDialog() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		// The service was bound, and its answer shows both the banner and the error line. Tapping
		// the line opens a dialog with the licence error text followed by the service's detail.
		assertTrue(activity.licenseStatus);
		assertTrue(shown(activity, R.id.ad_banner));
		assertTrue(shown(activity, R.id.license_error_line));
		activity.findViewById(R.id.license_error_line).performClick();
		assertEquals(activity.getString(R.string.license_error) + " -10true", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
	
	@Test public void licenseHandlerAnswers() {
		NiceSimpleClockPreferenceActivity licensed = withoutLicenseApp();
		// The three activities share the app's preferences, so the last_widget_id written by one
		// answer is still stored when the next activity starts.
		answer(licensed, 1, 0);
		assertEquals(929, licensed.getLastWidgetId());
		assertFalse(shown(licensed, R.id.ad_banner) || shown(licensed, R.id.license_error_line));
		
		NiceSimpleClockPreferenceActivity stored = withoutLicenseApp();
		answer(stored, 0, 0);
		assertTrue(stored.adShown);
		// Changing the stored id changes what the same answer does: adShown stays false now,
		// though the banner is visible.
		stored.saveLastWidgetId(1);
		answer(stored, 0, 0);
		assertFalse(stored.adShown);
		assertTrue(shown(stored, R.id.ad_banner));
		
		NiceSimpleClockPreferenceActivity refused = withoutLicenseApp();
		answer(refused, 3, 42);
		assertEquals(2999958, refused.getLastWidgetId());
		assertTrue(shown(refused, R.id.ad_banner) && shown(refused, R.id.license_error_line));
	}
	
	@Test public void withNoAnswerTheBannerShowsAfterAFewSeconds() {
		NiceSimpleClockPreferenceActivity activity = withoutLicenseApp();
		assertFalse(activity.licenseStatus);
		assertFalse(shown(activity, R.id.ad_banner));
		// Five seconds of idle run the check posted in onCreate, which shows the banner but not
		// the error line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shown(activity, R.id.ad_banner));
		assertFalse(shown(activity, R.id.license_error_line));
	}
}
