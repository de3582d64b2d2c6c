package com.renvetor.nicesimpleclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.renvetor.license.LicenseService;

import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: plays the host's part on Robolectric (launcher, widget host,
 * alarm, the licence app's stand-in) through the app's classes as the manifest joins them, and
 * prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("== Application: " + app.getClass().getSimpleName() + ", crash reports set up: " + (ACRA.getErrorReporter() != null));
		
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcherInfo = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		ActivityController<?> launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup();
		TextView launcherText = (TextView) launcher.get().findViewById(R.id.launcher_text);
		System.out.println("== Launcher screen " + launcherInfo.activityInfo.name + ":\n" + launcherText.getText().toString().substring(0, 300) + " ...");
		launcher.pause().stop().destroy();
		for (URLSpan link : launcherText.getUrls()) {
			System.out.println("Link: " + link.getURL());
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			System.out.println("Analytics: " + item.msg);
		}
		
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(update, 0);
		int widgetId = 0;
		for (ResolveInfo provider : providers) {
			ComponentName component = new ComponentName(app, provider.activityInfo.name);
			shadowOf(widgets).bindAppWidgetId(++widgetId, component);
			app.sendBroadcast(new Intent(update).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		System.out.println("== Placed " + widgetId + " widgets; scheduled alarms: " + alarms.getScheduledAlarms().size());
		
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id = 1; id <= widgetId; id++) {
			View view = shadowOf(widgets).getViewFor(id);
			System.out.println("Widget " + id + " (" + providers.get(id - 1).activityInfo.name.replaceAll(".*Widget", "") + "): time " + textOf(view, R.id.time)
					+ ", AM/PM " + textOf(view, R.id.ampm_bottom_right) + ", date " + textOf(view, R.id.date_below));
		}
		
		Intent licenseIntent = new Intent().setComponent(NiceSimpleClockPreferenceActivity.LICENSE_SERVICE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licenseIntent, NiceSimpleClockPreferenceActivity.LICENSE_SERVICE,
				Robolectric.setupService(LicenseService.class).onBind(licenseIntent));
		shadowOf(widgets).getViewFor(1).findViewById(R.id.time).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		System.out.println("== Tap on widget 1 opened " + opened.getComponent().getClassName() + " for widget " + opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		
		NiceSimpleClockPreferenceActivity settings = Robolectric.buildActivity(NiceSimpleClockPreferenceActivity.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Settings screen, preview: " + ((TextView) settings.findViewById(R.id.clock_text)).getText().toString().replace('\n', ' '));
		printTitles(settings.rootScreen, "  ");
		System.out.println("Banner shown: " + (settings.findViewById(R.id.ad_banner).getVisibility() == View.VISIBLE)
				+ "; licence error line shown: " + (settings.findViewById(R.id.license_error_line).getVisibility() == View.VISIBLE));
		settings.findViewById(R.id.license_error_line).performClick();
		System.out.println("Tap on the licence error line: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
	
	static String textOf(View view, int id) {
		TextView textView = (TextView) view.findViewById(id);
		return textView.getVisibility() == View.VISIBLE ? "\"" + textView.getText() + "\"" : "(hidden)";
	}
	
	static void printTitles(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle());
			if (preference instanceof PreferenceGroup) {
				printTitles((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
