/*
 * Walks through the app in a single run, as the system and a user would, and prints each step. The
 * steps are the application and crash reporting, then the launcher screen with its links and
 * analytics lines. Next come one widget placed per provider with the scheduled alarm, the settings
 * screen opened by a tap, two settings changed, and an app picked for the time tap. It ends with
 * double-click taps and the removal of every widget, relying on Host for placing, ticking, tapping
 * and opening.
 */
package com.renvetor.nicesimpleclock;

import static com.renvetor.nicesimpleclock.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: plays the host's part on Robolectric (launcher, widget host,
 * alarm, other apps, the licence app's stand-in) through the app's classes as the manifest joins
 * them, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test public void start() throws Exception {
		System.out.println("== Application: " + app().getClass().getSimpleName() + ", crash reports set up: " + (ACRA.getErrorReporter() != null));
		
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The launcher activity is found by resolving the launcher intent, as a home screen does,
		// and is built from its class name.
		ResolveInfo launcherInfo = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		ActivityController<?> launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup();
		TextView launcherText = (TextView) launcher.get().findViewById(R.id.launcher_text);
		System.out.println("== Launcher screen " + launcherInfo.activityInfo.name + ":\n" + launcherText.getText().toString().substring(0, 300) + " ...");
		// Links are read from the text view after destroy, since the view object is still held.
		launcher.pause().stop().destroy();
		for (URLSpan link : launcherText.getUrls()) {
			System.out.println("Link: " + link.getURL());
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			System.out.println("Analytics: " + item.msg);
		}
		
		// Every receiver of APPWIDGET_UPDATE in this package is treated as a widget provider and
		// gets one widget, with ids 1, 2, ... in the order the query returns them.
		List<ResolveInfo> providers = app().getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName()), 0);
		for (int id = 1; id <= providers.size(); id++) {
			place(Class.forName(providers.get(id - 1).activityInfo.name), id);
		}
		System.out.println("== Placed " + providers.size() + " widgets; scheduled alarms: " + alarms().getScheduledAlarms().size()
				+ ", first at " + new Date(alarms().peekNextScheduledAlarm().triggerAtTime) + ", every " + alarms().peekNextScheduledAlarm().interval + " ms");
		// One tick runs whatever the alarm's pending intent triggers, and then every widget's
		// views are printed.
		tick();
		printWidgets(providers);
		
		// Installed before the tap so the settings screen binds to the licence service and gets
		// its answer.
		installLicenseApp();
		// The intent started by the tap carries the widget id, which open passes on to the
		// activity.
		Intent opened = tap(1, R.id.time);
		System.out.println("== Tap on widget 1 opened " + opened.getComponent().getClassName() + " for widget " + opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		NiceSimpleClockPreferenceActivity settings = open(opened);
		System.out.println("== Settings screen, preview: " + ((TextView) settings.findViewById(R.id.clock_text)).getText().toString().replace('\n', ' '));
		printTitles(settings.rootScreen, "  ");
		System.out.println("Banner shown: " + (settings.findViewById(R.id.ad_banner).getVisibility() == View.VISIBLE)
				+ "; licence error line shown: " + (settings.findViewById(R.id.license_error_line).getVisibility() == View.VISIBLE));
		settings.findViewById(R.id.license_error_line).performClick();
		System.out.println("Tap on the licence error line: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		
		((CheckBoxPreference) settings.findPreference("1_twenty_four_hour_format")).setChecked(true);
		((ListPreference) settings.findPreference("1_date_position")).setValue("Above the time");
		idle();
		System.out.println("== After 24-hour time and the date above are set on the screen:");
		printWidgets(providers.subList(0, 1));
		
		// Installed before the picker opens, because AppPicker queries the apps when it is built.
		installApp("com.example.notes");
		ListPreference timeAction = (ListPreference) settings.findPreference("1_time_onclick_action");
		// The click listener runs before the value is set, in the order a user's tap and choice
		// give.
		timeAction.getOnPreferenceClickListener().onPreferenceClick(timeAction);
		timeAction.setValue("Launch an app");
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] apps = shadowOf(picker).getItems();
		System.out.println("== Tap on the time: launch an app; the picker lists " + String.join(", ", apps) + "; picking " + apps[0]);
		// Row 0 is the first app by label, whichever that is.
		shadowOf(picker).clickOnItem(0);
		idle();
		System.out.println("Tap on widget 1's time starts " + tap(1, R.id.time).getComponent());
		
		((CheckBoxPreference) settings.findPreference("1_time_onclick_action_require_double_click")).setChecked(true);
		idle();
		// Both taps hit the widget block, evaluated left to right. The first is expected to start
		// nothing, and the second an activity whose short class name is printed.
		System.out.println("== With double click required: a first tap starts " + (tap(1, R.id.widget_block) == null ? "nothing" : "an activity") + ", a second " + tap(1, R.id.widget_block).getComponent().getShortClassName());
		
		for (int id = 1; id <= providers.size(); id++) {
			ComponentName provider = new ComponentName(app(), providers.get(id - 1).activityInfo.name);
			// Each widget is deleted and then its provider disabled, as a host does when the last
			// widget of a provider goes.
			app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		}
		idle();
		// The final count shows whether any alarm outlived the removals.
		System.out.println("== All widgets removed; scheduled alarms: " + alarms().getScheduledAlarms().size());
	}
	
	static void printWidgets(List<ResolveInfo> providers) {
		for (int id = 1; id <= providers.size(); id++) {
			// The class name is cut up to Widget, so NiceSimpleClockWidgetOneTimesOneProvider
			// gives OneTimesOneProvider. A visible but empty date_below prints as "" and means the
			// date is above.
			System.out.println("Widget " + id + " (" + providers.get(id - 1).activityInfo.name.replaceAll(".*Widget", "") + "): time " + textOf(id, R.id.time)
					+ ", AM/PM " + textOf(id, R.id.ampm_bottom_right) + ", date " + (textOf(id, R.id.date_below).equals("\"\"") ? "above " + textOf(id, R.id.date_above) : textOf(id, R.id.date_below)));
		}
	}
	
	static String textOf(int widgetId, int viewId) {
		// Visible views print in quotes and hidden ones as (hidden), so an empty text can still be
		// told apart from a hidden view.
		return view(widgetId, viewId).getVisibility() == View.VISIBLE ? "\"" + text(widgetId, viewId) + "\"" : "(hidden)";
	}
	
	static void printTitles(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle());
			// Groups, nested screens included, have their children printed under their title with
			// two more spaces.
			if (preference instanceof PreferenceGroup) {
				printTitles((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
