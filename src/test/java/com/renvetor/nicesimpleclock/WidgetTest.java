/*
 * Robolectric tests that drive the clock's widget providers end to end through the Host helpers.
 * Each test places widgets, writes their settings into shared preferences, and then sends minute
 * ticks, preference-update broadcasts or taps. It then reads back the rendered views, background
 * bitmaps, scheduled alarms and launched intents. Every settings key starts with "<widgetId>_", so
 * widgets in one test use distinct ids to keep their settings apart. The last tests call the
 * provider's static date-formatting and bitmap helpers, and LunarCalendar, directly with fixed
 * dates.
 */
package com.renvetor.nicesimpleclock;

import static com.renvetor.nicesimpleclock.Host.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.renvetor.common.LunarCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed because the tests read real pixels and sizes from the background
 * bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	
	/**
	 * The casts assume the widget's background_image holds a BitmapDrawable; any other drawable
	 * fails the test with a ClassCastException.
	 */
	static Bitmap background(int widgetId) {
		return ((BitmapDrawable) ((ImageView) view(widgetId, R.id.background_image)).getDrawable()).getBitmap();
	}
	
	/**
	 * Reads fixed positions of an "HH:mm" string, so "05:30" gives 5*60+30 = 330. A one-digit hour
	 * such as "5:30" would be misread.
	 */
	static int minutes(String time) {
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
	}
	
	/**
	 * Places one widget, with ids 1, 2, 3 and so on, for every receiver in the app that answers
	 * APPWIDGET_UPDATE. Each placement must leave exactly one alarm that repeats every 60000 ms.
	 */
	@Test public void placingAWidgetOfEachSizeSchedulesTheMinuteAlarm() {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
		int widgetId = 0;
		for (ResolveInfo provider : app().getPackageManager().queryBroadcastReceivers(update, 0)) {
			place(classOf(provider), ++widgetId);
			// Exactly one alarm is expected on every pass because each pass cancels its alarm
			// before the next placement.
			assertEquals(provider.activityInfo.name, 1, alarms().getScheduledAlarms().size());
			assertEquals(60000, alarms().peekNextScheduledAlarm().interval);
			long firstTick = alarms().peekNextScheduledAlarm().triggerAtTime;
			// The first tick must fall on the next whole minute: at now = ...20 500 ms it is ...60
			// 000, divisible by 60000 and within (now, now + 60000].
			assertTrue(firstTick % 60000 == 0 && firstTick > System.currentTimeMillis() && firstTick <= System.currentTimeMillis() + 60000);
			((AlarmManager) app().getSystemService(AlarmManager.class)).cancel(alarms().peekNextScheduledAlarm().operation);
		}
		// The count proves that six widget providers are registered, one per size.
		assertEquals(6, widgetId);
	}
	
	/**
	 * A receiver name with no matching class fails the test as an AssertionError, not as a checked
	 * exception the test would have to declare.
	 */
	static Class<?> classOf(ResolveInfo provider) {
		try {
			return Class.forName(provider.activityInfo.name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
	
	@Test public void theMinuteTickRedrawsEachProvidersOwnWidgetsFromTheirSettings() throws Exception {
		// Widget 1 gets 24-hour time, hidden AM/PM and an "MM/dd" date above the time with "-" as
		// separator. Widget 2 only gets rounded corners and a red time.
		prefs().edit().putBoolean("1_twenty_four_hour_format", true).putBoolean("1_ampm_show", false)
				.putString("1_date_position", "Above the time").putString("1_date_format", "MM/dd").putString("1_date_separator", "-")
				.putInt("2_background_corner_roundness", 10).putInt("2_time_color", Color.RED).commit();
		place(NiceSimpleClockWidgetOneTimesOneProvider.class, 1);
		place(NiceSimpleClockWidgetTwoTimesFourProvider.class, 2);
		tick();
		
		assertTrue(text(1, R.id.time).matches("\\d\\d:\\d\\d"));
		assertEquals(View.GONE, view(1, R.id.ampm_bottom_right).getVisibility());
		// The "-" separator replaces the pattern's "/", so 10 Feb shows as "02-10".
		assertTrue(text(1, R.id.date_above).matches("\\d\\d-\\d\\d"));
		// With the date moved above the time, the lower date field is emptied rather than left
		// stale.
		assertEquals("", text(1, R.id.date_below));
		// Widget 1 has no corner rounding, so its background is only 1 px wide. Widget 2's rounded
		// background is drawn at the full 400x200.
		assertEquals(1, background(1).getWidth());
		
		assertTrue(text(2, R.id.ampm_bottom_right).matches("AM|PM"));
		assertEquals(View.VISIBLE, view(2, R.id.ampm_bottom_right).getVisibility());
		// Widget 2 has no date settings, so it shows the default yyyy/MM/dd date.
		assertTrue(text(2, R.id.date_below).matches("\\d{4}/\\d\\d/\\d\\d"));
		assertEquals(Color.RED, ((TextView) view(2, R.id.time)).getCurrentTextColor());
		assertEquals(400, background(2).getWidth());
		assertEquals(200, background(2).getHeight());
	}
	
	@Test public void halfHourOffsetsOfBothSignsAnd24HourTime() throws Exception {
		// Offsets are hours as strings: "-0.5" is -30 minutes and "5.5" is +330. Only widget 4 (i
		// = 3) uses 12-hour time.
		String[] offsets = {"0", "-0.5", "5.5", "0"};
		for (int i = 0; i < offsets.length; i++) {
			prefs().edit().putString((i + 1) + "_time_offset", offsets[i]).putBoolean((i + 1) + "_twenty_four_hour_format", i < 3).commit();
			place(NiceSimpleClockWidgetOneTimesTwoProvider.class, i + 1);
		}
		int now = minutes(text(1, R.id.time));
		// Adding 1440 keeps the result non-negative: at 00:10, now = 10 and (10 - 30 + 1440) %
		// 1440 = 1420, which is 23:40.
		assertEquals((now - 30 + 1440) % 1440, minutes(text(2, R.id.time)));
		assertEquals((now + 330) % 1440, minutes(text(3, R.id.time)));
		// Maps 24-hour time to 12-hour: hour 0 shows as 12 and hour 13 as 1.
		int hour = now / 60 % 12;
		assertEquals(hour == 0 ? 12 : hour, minutes(text(4, R.id.time)) / 60);
	}
	
	@Test public void amPmCornersAndHiddenParts() throws Exception {
		prefs().edit().putString("1_ampm_position", "Top-left corner").putBoolean("1_ampm_shadow_enable", true)
				.putString("2_ampm_position", "Bottom-left corner").putBoolean("2_date_show", false)
				.putString("3_ampm_position", "Top-right corner").putBoolean("3_time_shadow_enable", true).commit();
		for (int widgetId = 1; widgetId <= 3; widgetId++) {
			place(NiceSimpleClockWidgetOneTimesThreeProvider.class, widgetId);
		}
		assertEquals(View.VISIBLE, view(1, R.id.ampm_top_left).getVisibility());
		assertEquals(View.VISIBLE, view(1, R.id.ampm_top_left_shadow).getVisibility());
		assertEquals(View.GONE, view(1, R.id.ampm_bottom_right).getVisibility());
		
		assertEquals(View.VISIBLE, view(2, R.id.ampm_bottom_left).getVisibility());
		// An AM/PM corner that is not chosen stays in the layout with transparent text.
		assertEquals(Color.TRANSPARENT, ((TextView) view(2, R.id.ampm_top_left)).getCurrentTextColor());
		assertEquals(View.GONE, view(2, R.id.date_below).getVisibility());
		
		assertEquals(View.VISIBLE, view(3, R.id.ampm_top_right).getVisibility());
		// Only the time shadow is enabled for widget 3, so its AM/PM shadow stays hidden while
		// time_shadow copies the time text.
		assertEquals(View.GONE, view(3, R.id.ampm_top_right_shadow).getVisibility());
		assertEquals(text(3, R.id.time), text(3, R.id.time_shadow));
		assertEquals(View.VISIBLE, view(3, R.id.time_shadow).getVisibility());
	}
	
	@Test public void aSettingsChangeRebuildsTheBackgroundThatTicksReuse() throws Exception {
		place(NiceSimpleClockWidgetOneTimesFourProvider.class, 1);
		prefs().edit().putInt("1_background_color", Color.BLUE).putInt("1_background_opacity", 100).commit();
		tick();
		// A tick reuses the background already built, so the new blue colour does not show yet.
		assertNotEquals(Color.BLUE, background(1).getPixel(0, 0));
		
		((AlarmManager) app().getSystemService(AlarmManager.class)).cancel(alarms().peekNextScheduledAlarm().operation);
		send(PREF_UPDATE);
		assertEquals(Color.BLUE, background(1).getPixel(0, 0));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}
	
	@Test public void aTapOnTheTimeOrDateLaunchesTheChosenAppElseOpensTheSettings() {
		installApp("com.example.notes");
		prefs().edit().putString("4_time_onclick_action", "Launch an app").putString("4_time_onclick_action_package_name", "com.example.notes")
				.putString("4_date_onclick_action", "Launch an app").putString("4_date_onclick_action_package_name", "com.example.gone").commit();
		place(NiceSimpleClockWidgetTwoTimesTwoProvider.class, 4);
		assertEquals("com.example.notes", tap(4, R.id.time).getComponent().getPackageName());
		// "com.example.gone" is not installed, so the date tap falls back to the settings activity
		// for widget 4.
		Intent settings = tap(4, R.id.date_below);
		assertEquals(NiceSimpleClockPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(4, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
	
	@Test public void aTapElsewhereOpensTheSettings() {
		place(NiceSimpleClockWidgetOneTimesOneProvider.class, 5);
		Intent settings = tap(5, R.id.widget_block);
		assertEquals(NiceSimpleClockPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(5, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
	
	@Test public void withDoubleClickRequiredOnlyASecondTapWithin500msActs() {
		prefs().edit().putBoolean("1_time_onclick_action_require_double_click", true).commit();
		place(NiceSimpleClockWidgetOneTimesOneProvider.class, 1);
		// Only the time's double-click setting is set, yet taps on the whole block follow it too.
		// The first tap does nothing, the second acts, and the third starts a new pair.
		for (int viewId : new int[] {R.id.time, R.id.widget_block}) {
			assertNull(tap(1, viewId));
			assertNotNull(tap(1, viewId));
			assertNull(tap(1, viewId));
		}
		// The last-click time is rewritten before each date tap, so a click 600 ms ago is outside
		// the 500 ms window and one 400 ms ago is inside it.
		prefs().edit().putLong("1_last_widget_date_click", System.currentTimeMillis() - 600).commit();
		assertNull(tap(1, R.id.date_below));
		prefs().edit().putLong("1_last_widget_date_click", System.currentTimeMillis() - 400).commit();
		assertNotNull(tap(1, R.id.date_below));
	}
	
	@Test public void removingTheLastWidgetCancelsTheAlarm() {
		place(NiceSimpleClockWidgetOneTimesTwoProvider.class, 1);
		ComponentName provider = new ComponentName(app(), NiceSimpleClockWidgetOneTimesTwoProvider.class);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		// idle() is called after each broadcast so the receiver has run before the alarms are
		// counted.
		idle();
		// Deleting one widget keeps the alarm; only the provider's DISABLED broadcast clears it.
		assertEquals(1, alarms().getScheduledAlarms().size());
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		idle();
		assertEquals(0, alarms().getScheduledAlarms().size());
	}
	
	static Date day(int year, int month, int day) {
		// Takes a 1-based month and converts it to Calendar's 0-based one, giving local midnight:
		// day(2024, 2, 10) is 10 Feb 2024.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}
	
	static String format(String dateFormat, String weekday, String lunar, int yearOffset, Date date) {
		// Fixes the separator to "-" and passes the app's date_format_list, so the tests vary only
		// the format, weekday, lunar pattern, year offset and date.
		return NiceSimpleClockWidgetProvider.formatDateText(dateFormat, weekday, lunar, "-", yearOffset, true, date,
				app().getResources().getStringArray(R.array.date_format_list));
	}
	
	@Test public void formatDateTextBranches() {
		String hide = "'(Hide the weekday)'";
		String noLunar = "'(不顯示農曆)'";
		Date newYear = day(2024, 2, 10);
		assertEquals("", format("(No numeric date)", hide, noLunar, 0, newYear));
		// With no numeric date, only the weekday part of the pattern remains, keeping its leading
		// space.
		assertEquals(" (Sat)", format("(No numeric date)", "yyyy/MM/dd (EEE)", noLunar, 0, newYear));
		assertEquals("Sat 2024-02-10", format("yyyy/MM/dd", "EEE yyyy/MM/dd", noLunar, 0, newYear));
		String systemDefault = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(newYear);
		assertEquals(systemDefault, format("(System default)", hide, noLunar, 0, newYear));
		assertEquals(systemDefault + " Saturday", format("(System default)", "yyyy/MM/dd EEEE", noLunar, 0, newYear));
		// 10 Feb 2024 is lunar day 初一 and 24 Feb is 十五. A lunar pattern ending in 初三 puts the
		// lunar day after the date; one starting with it puts the lunar day first.
		assertEquals("2024-02-10 初一", format("yyyy/MM/dd", hide, "yyyy/MM/dd 初三", 0, newYear));
		assertEquals("十五 02-24", format("MM/dd", hide, "初三 yyyy/MM/dd", 0, day(2024, 2, 24)));
		// The year shows as given (113), while 初一 matches 10 Feb of 113 + 1911 = 2024.
		assertEquals("113-02-10 初一", format("yyyy/MM/dd", hide, "yyyy/MM/dd 初三", -1911, day(113, 2, 10)));
	}
	
	@Test public void lunarDayNames() {
		// With 10 Feb 2024 as day 1, 19 Feb is day 10 (初十), 20 Feb day 11 (十一), 29 Feb day 20 (二十)
		// and 1 Mar day 21 (廿一).
		assertEquals("初十", LunarCalendar.getLunarDayText(day(2024, 2, 19)));
		assertEquals("十一", LunarCalendar.getLunarDayText(day(2024, 2, 20)));
		assertEquals("二十", LunarCalendar.getLunarDayText(day(2024, 2, 29)));
		assertEquals("廿一", LunarCalendar.getLunarDayText(day(2024, 3, 1)));
	}
	
	@Test public void backgroundBitmapAlphaAndSize() {
		// No rounding with a width of 0 still gives a 1x5 bitmap, and the alpha argument 76
		// replaces the colour's own 0xFF alpha.
		Bitmap flat = NiceSimpleClockWidgetProvider.createBackgroundBitmap(0xFF112233, 76, 0, 0, 5);
		assertEquals(1, flat.getWidth());
		assertEquals(5, flat.getHeight());
		assertEquals(76, Color.alpha(flat.getPixel(0, 0)));
		Bitmap round = NiceSimpleClockWidgetProvider.createBackgroundBitmap(0xFF112233, 255, 20, 400, 100);
		assertEquals(400, round.getWidth());
		// With rounding 20, the corner pixel is fully transparent while the centre keeps the full
		// colour.
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
		assertEquals(0xFF112233, round.getPixel(200, 50));
	}
}
