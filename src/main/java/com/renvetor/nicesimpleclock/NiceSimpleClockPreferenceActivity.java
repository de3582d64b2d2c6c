/*
 * Runs the settings screen of one widget. It renames every preference key with the widget's prefix
 * and listens to the shared preferences. On each change to this widget's keys it broadcasts
 * WIDGET_PREF_UPDATE and refreshes its preview, which updateClock also redraws at each minute
 * boundary. Choosing the alternate click action opens an AppPicker. Meanwhile it binds to the
 * licence service, and either LicenseHandler's answer or the deferred check decides what shows.
 * onDestroy undoes the listener, the posted runnables and the binding.
 */
package com.renvetor.nicesimpleclock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import com.renvetor.common.AppPicker;

/**
 * Settings of one widget, opened with its id in EXTRA_APPWIDGET_ID. Each setting is stored under
 * "<widgetId>_" keys, which the providers read; a preview of the widget stands at the top.
 */
@SuppressWarnings("deprecation")
public class NiceSimpleClockPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The licence app's service, which answers the licence state to LicenseHandler.
	 */
	static final ComponentName LICENSE_SERVICE = new ComponentName("com.renvetor.license", "com.renvetor.license.LicenseService");
	
	SharedPreferences prefs;
	/**
	 * The prefix is "<widgetId>_", e.g. "7_". The underscore keeps widget 1 apart from widget 11,
	 * since "11_..." does not start with "1_".
	 */
	String widgetKeyPrefix;
	PreferenceScreen rootScreen;
	String defaultOnClickAction;
	String alternateOnClickAction;
	String timeActionBeforeDialog;
	String dateActionBeforeDialog;
	boolean updatesSuppressed;
	boolean layoutPending;
	
	Messenger licenseMessenger;
	boolean adShown;
	boolean licenseChecked;
	boolean donationVerified;
	/**
	 * Holds what bindService returned; onDestroy unbinds only when it is true, because unbinding a
	 * connection that never bound throws.
	 */
	boolean licenseStatus;
	
	final Handler handler = new Handler();
	/**
	 * A single instance, so removeCallbacks in updateClock can drop a pending refresh before the
	 * next one is posted.
	 */
	final ActivityRefreshRunnable refreshRunnable = new ActivityRefreshRunnable(this);
	MessengerServiceConnection licenseConnection;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nice_simple_clock_preference);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		widgetKeyPrefix = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) + "_";
		String[] onClickActions = getResources().getStringArray(R.array.time_onclick_action_list);
		// Index 0 of the action list is the default, and index 1 is the action that opens the app
		// picker.
		defaultOnClickAction = onClickActions[0];
		alternateOnClickAction = onClickActions[1];
		
		addPreferencesFromResource(R.xml.preferences);
		rootScreen = getPreferenceScreen();
		// These lookups use the unprefixed keys, so they must come before prefixKeys renames them.
		findPreference("time_onclick_action").setOnPreferenceClickListener(new TimeActionClickListener(this));
		findPreference("date_onclick_action").setOnPreferenceClickListener(new DateActionClickListener(this));
		findPreference("readme").setOnPreferenceClickListener(new ReadmeClickListener(this));
		findPreference("market_link").setOnPreferenceClickListener(new LinkClickListener(this, "market://details?id=" + getPackageName()));
		findPreference("license_link").setOnPreferenceClickListener(new LinkClickListener(this, "market://details?id=" + LICENSE_SERVICE.getPackageName()));
		prefixKeys(rootScreen);
		// Registered only after prefixKeys has re-added every preference, so any writes made while
		// they load their values are not handled here.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		findViewById(R.id.clock_block).getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this));
		updateClock();
		
		licenseConnection = new MessengerServiceConnection(this, new Messenger(new LicenseHandler(this)));
		// LicenseHandler gets the service's answers through this Messenger. When the service
		// cannot be bound, bindService returns false and no answer comes.
		licenseStatus = bindService(new Intent().setComponent(LICENSE_SERVICE), licenseConnection, Context.BIND_AUTO_CREATE);
		// Without an answer by then, the banner shows.
		handler.postDelayed(new DeferredCheckRunnable(this), 5000);
	}
	
	/**
	 * Puts the widget's prefix before each key and adds the preference again, so that it loads
	 * this widget's value; each nested screen opens in place.
	 */
	void prefixKeys(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceScreen) {
				preference.setOnPreferenceClickListener(new PreferenceScreenClickListener(this, (PreferenceScreen) preference));
				prefixKeys((PreferenceScreen) preference);
			} else {
				preference.setKey(widgetKeyPrefix + preference.getKey());
				// Re-adding keeps the order given on the first add, so the preference returns to
				// index i and the loop skips none.
				group.removePreference(preference);
				group.addPreference(preference);
			}
		}
	}
	
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys of other widgets and unprefixed keys such as last_widget_id stop here.
		if (updatesSuppressed || key == null || ! key.startsWith(widgetKeyPrefix)) {
			return;
		}
		// The action click listeners write behind the list's back; the list takes the stored value,
		// so that choosing "launch an app" again counts as a change.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			((ListPreference) preference).setValue(sharedPreferences.getString(key, null));
		}
		sendBroadcast(new Intent("com.renvetor.nicesimpleclock.action.WIDGET_PREF_UPDATE"));
		// Posted rather than called, so the preview is redrawn after this callback returns.
		handler.post(refreshRunnable);
		
		if (key.equals(widgetKeyPrefix + "year_offset")) {
			// The year offset is kept as text: "-1911" parses and stays, while "1.5" throws and a
			// reset is posted. The reset's own write comes back here as "0", which parses, so it
			// does not repeat.
			try {
				Integer.parseInt(sharedPreferences.getString(key, "0"));
			} catch (NumberFormatException e) {
				handler.post(new ResetYearOffsetRunnable(this));
			}
		} else if (key.equals(widgetKeyPrefix + "time_onclick_action") || key.equals(widgetKeyPrefix + "date_onclick_action")) {
			// Only the alternate action opens the picker; the boolean tells the callback whether
			// the time or the date action is meant.
			if (sharedPreferences.getString(key, "").equals(alternateOnClickAction)) {
				new AppPicker(this, new ActionSelectionCallback(this, key.equals(widgetKeyPrefix + "time_onclick_action")));
			}
		}
	}
	
	/**
	 * Shows this widget's time, AM/PM and date in the preview, asks PreviewLayoutListener for its
	 * background and comes again at the next minute.
	 */
	void updateClock() {
		Calendar calendar = Calendar.getInstance();
		// The offset is in hours as text and is added in whole minutes, truncated: "5.5" adds 330
		// and "-0.75" subtracts 45.
		calendar.add(Calendar.MINUTE, (int) (Float.parseFloat(prefs.getString(widgetKeyPrefix + "time_offset", "0")) * 60));
		int yearOffset = 0;
		try {
			yearOffset = Integer.parseInt(prefs.getString(widgetKeyPrefix + "year_offset", "0"));
		} catch (NumberFormatException e) {}
		calendar.add(Calendar.YEAR, yearOffset);
		boolean english = prefs.getBoolean(widgetKeyPrefix + "use_english_date_ampm_display", false);
		
		String timeFormat = prefs.getString(widgetKeyPrefix + "time_format", "hh:mm");
		if (prefs.getBoolean(widgetKeyPrefix + "twenty_four_hour_format", false)) {
			timeFormat = timeFormat.replace('h', 'H');
		}
		String text = new SimpleDateFormat(timeFormat).format(calendar.getTime());
		if (prefs.getBoolean(widgetKeyPrefix + "ampm_show", true)) {
			text += " " + new SimpleDateFormat(prefs.getString(widgetKeyPrefix + "ampm_format", "aa"), english ? Locale.US : Locale.getDefault()).format(calendar.getTime());
		}
		if (prefs.getBoolean(widgetKeyPrefix + "date_show", true)) {
			String date = NiceSimpleClockWidgetProvider.formatDateText(prefs.getString(widgetKeyPrefix + "date_format", "yyyy/MM/dd"),
					prefs.getString(widgetKeyPrefix + "date_weekday_format", "'(Hide the weekday)'"),
					prefs.getString(widgetKeyPrefix + "date_chinese_lunar_calendar_day_format", "'(不顯示農曆)'"),
					prefs.getString(widgetKeyPrefix + "date_separator", "/"),
					yearOffset, english, calendar.getTime(), getResources().getStringArray(R.array.date_format_list));
			// The date goes above only when the stored position equals the first entry of
			// date_position_list; the default and any other value put it below.
			boolean above = prefs.getString(widgetKeyPrefix + "date_position", "Below the time").equals(getResources().getStringArray(R.array.date_position_list)[0]);
			text = above ? date + "\n" + text : text + "\n" + date;
		}
		
		TextView clockText = (TextView) findViewById(R.id.clock_text);
		clockText.setText(text);
		clockText.setTextColor(prefs.getInt(widgetKeyPrefix + "time_color", Color.WHITE));
		layoutPending = true;
		handler.removeCallbacks(refreshRunnable);
		// Waits until the next whole minute of the system clock: at 45.3 s past the minute the
		// delay is 60000 - 45300 = 14700 ms. The time offset moves whole minutes only, so this
		// boundary still matches the shown time.
		handler.postDelayed(refreshRunnable, 60000 - System.currentTimeMillis() % 60000);
	}
	
	void showScreen(PreferenceScreen screen) {
		setPreferenceScreen(screen);
	}
	
	@Override public void onBackPressed() {
		// Any nested screen goes straight back to the root, not to its parent; only from the root
		// does back leave.
		if (getPreferenceScreen() != rootScreen) {
			showScreen(rootScreen);
		} else {
			super.onBackPressed();
		}
	}
	
	void saveLastWidgetId(int id) {
		// The key is unprefixed and shared by all widgets, so this write never passes the prefix
		// check in onSharedPreferenceChanged.
		prefs.edit().putInt("last_widget_id", id).commit();
	}
	
	int getLastWidgetId() {
		return prefs.getInt("last_widget_id", 0);
	}
	
	void showAdBanner() {
		findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
	}
	
	void showLicenseError(String message) {
		View licenseErrorLine = findViewById(R.id.license_error_line);
		licenseErrorLine.setVisibility(View.VISIBLE);
		licenseErrorLine.setOnClickListener(new LicenseErrorClickListener(this, message));
	}
	
	@Override protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Drops the minute refresh and the deferred licence check, so neither runs against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (licenseStatus) {
			unbindService(licenseConnection);
		}
		super.onDestroy();
	}
}
