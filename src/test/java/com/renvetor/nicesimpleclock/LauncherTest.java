/*
 * Checks the launcher activity and the application class: which activity the launcher intent
 * resolves to, the four texts and their links, the analytics session lines the launcher logs, and
 * the crash-reporting configuration.
 */
package com.renvetor.nicesimpleclock;

import static com.renvetor.nicesimpleclock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	
	static List<String> links() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ActivityController<NiceSimpleClockLauncherAcitivity> launcher = Robolectric.buildActivity(NiceSimpleClockLauncherAcitivity.class, main).setup();
		TextView text = (TextView) launcher.get().findViewById(R.id.launcher_text);
		// The texts are joined by two blank lines: the launcher text starts with the how-to and
		// readme and ends with the note and changelog.
		assertTrue(text.getText().toString().startsWith(app().getString(R.string.howtouse_content) + "\n\n\n" + app().getString(R.string.readme_content)));
		assertTrue(text.getText().toString().endsWith(app().getString(R.string.note) + "\n\n\n" + app().getString(R.string.changelog_content)));
		List<String> links = new ArrayList<>();
		for (URLSpan link : text.getUrls()) {
			links.add(link.getURL());
		}
		// Pausing and stopping end the analytics session. Log entry 0 is the start from setup and
		// entry 1 the end from here.
		launcher.pause().stop();
		return links;
	}
	
	@Test public void theLauncherShowsTheFourTextsWithLinksAndAnAnalyticsSession() {
		assertEquals(NiceSimpleClockLauncherAcitivity.class.getName(), app().getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()), 0).activityInfo.name);
		// At first only the web link is present. A mail link appears only once something resolves
		// a mailto view, as the second, freshly built launcher shows.
		assertEquals("[http://market.android.com/details?id=com.renvetor.nicesimpleclock]", links().toString());
		assertEquals("session started: NiceSimpleClockLauncherAcitivity", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		assertEquals("session ended: NiceSimpleClockLauncherAcitivity", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
		
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@example.com")), new ResolveInfo());
		assertTrue(links().contains("mailto:contact@example.com"));
	}
	
	@Test public void theApplicationSetsUpCrashReporting() {
		assertTrue(app() instanceof NiceSimpleClockApplication);
		// testingMode is false in a plain run, so crash reporting is configured with toast mode, a
		// report form address and the toast text.
		assertFalse(NiceSimpleClockApplication.testingMode);
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		assertEquals("http://crashreport.example/crash-report/acra-nicesimpleclock", ACRA.getConfig().formUri());
		assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
	}
}
