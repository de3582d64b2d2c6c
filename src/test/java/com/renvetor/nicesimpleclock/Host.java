/*
 * Drives the app as a launcher and the system would under Robolectric. It binds widgets and sends
 * APPWIDGET_UPDATE, fires the alarm the providers scheduled, taps views inflated from the host's
 * RemoteViews, and opens the settings activity from the intent a tap started. Every helper that
 * sends or clicks ends with idle, so its effects have run before the test checks them.
 */
package com.renvetor.nicesimpleclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renvetor.license.LicenseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part for the tests: places widgets, fires the minute alarm, taps widgets and
 * registers the licence app's stand-in.
 */
class Host {
	
	/**
	 * Must equal the action the settings screen broadcasts on each change.
	 */
	static final String PREF_UPDATE = "com.renvetor.nicesimpleclock.action.WIDGET_PREF_UPDATE";
	
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
	
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
	
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}
	
	static void idle() {
		// Runs everything queued on the main looper, including delivered broadcasts and posted
		// runnables.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Binds the widget to the provider and sends it APPWIDGET_UPDATE, as a launcher does.
	 */
	static void place(Class<?> provider, int widgetId) {
		ComponentName component = new ComponentName(app(), provider);
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(widgetId, component);
		// bitmapCache is static, so an entry for this id can remain from an earlier placing of the
		// same id.
		NiceSimpleClockWidgetProvider.bitmapCache.remove(widgetId);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		idle();
	}
	
	static void send(String action) {
		app().sendBroadcast(new Intent(action));
		idle();
	}
	
	/** Fires the scheduled minute alarm. */
	static void tick() {
		try {
			// The pending intent is sent as the alarm manager would send it; a cancelled one fails
			// the test as an AssertionError.
			alarms().peekNextScheduledAlarm().operation.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		idle();
	}
	
	static View view(int widgetId, int viewId) {
		// Returns the view the host inflated from the provider's latest RemoteViews for this
		// widget.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId);
	}
	
	static String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}
	
	/** Taps a view of the widget and returns the activity that it started, or null. */
	static Intent tap(int widgetId, int viewId) {
		view(widgetId, viewId).performClick();
		idle();
		// The shadow's queue of started intents is consumed one per call.
		return shadowOf(app()).getNextStartedActivity();
	}
	
	/** Lets the settings screen bind to the licence app's stand-in. */
	static void installLicenseApp() {
		Intent licenseIntent = new Intent().setComponent(NiceSimpleClockPreferenceActivity.LICENSE_SERVICE);
		// Any bindService to LICENSE_SERVICE then gets the binder of a LicenseService built by
		// Robolectric.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(licenseIntent, NiceSimpleClockPreferenceActivity.LICENSE_SERVICE,
				Robolectric.setupService(LicenseService.class).onBind(licenseIntent));
	}
	
	static NiceSimpleClockPreferenceActivity open(Intent settings) {
		NiceSimpleClockPreferenceActivity activity = Robolectric.buildActivity(NiceSimpleClockPreferenceActivity.class, settings).setup().get();
		idle();
		return activity;
	}
	
	/** Places a 1x1 widget, taps it and opens the settings screen that the tap asks for. */
	static NiceSimpleClockPreferenceActivity openSettings(int widgetId) {
		installLicenseApp();
		place(NiceSimpleClockWidgetOneTimesOneProvider.class, widgetId);
		// The intent started by the tap carries the widget id, and open passes it on to the
		// activity.
		return open(tap(widgetId, R.id.widget_block));
	}
	
	/** Installs an app that a launcher lists. */
	static void installApp(String packageName) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// With this MAIN/LAUNCHER filter the app appears in the query AppPicker makes.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
