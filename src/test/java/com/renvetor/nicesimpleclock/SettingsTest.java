/*
 * Tests the settings screen end to end through Host. It covers per-widget keys, the preview, the
 * broadcast that passes each change to the widget and suppressed updates. It also covers nested
 * screens, the year-offset reset, the app picker for the click actions, the readme dialog and the
 * link fallbacks.
 */
package com.renvetor.nicesimpleclock;

import static com.renvetor.nicesimpleclock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	
	static void click(Preference preference) {
		// Calls the click listener directly, as a tap on the row would, without opening the
		// preference's own dialog.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}
	
	static int prefUpdates() {
		int count = 0;
		// Counts every PREF_UPDATE broadcast sent since the test began, not only new ones.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			count += PREF_UPDATE.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}
	
	@Test public void settingsAreStoredPerWidgetPreviewedAndPassedOn() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		TextView preview = (TextView) activity.findViewById(R.id.clock_text);
		// The defaults give 12-hour time with AM/PM, then the date below as yyyy/MM/dd.
		assertTrue(preview.getText().toString().matches("\\d\\d:\\d\\d (AM|PM)\\n\\d{4}/\\d\\d/\\d\\d"));
		ImageView background = (ImageView) activity.findViewById(R.id.preview_background);
		// The preview's background bitmap is as wide as the clock block it stands behind.
		assertEquals(activity.findViewById(R.id.clock_block).getWidth(), ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
		
		((CheckBoxPreference) activity.findPreference("7_ampm_show")).setChecked(false);
		((ListPreference) activity.findPreference("7_date_position")).setValue("Above the time");
		((EditTextPreference) activity.findPreference("7_date_size")).setText("20");
		// One idle delivers the three changes, one broadcast each, and the preview refresh.
		idle();
		assertEquals(20, prefs().getInt("7_date_size", 0));
		assertEquals(3, prefUpdates());
		// With AM/PM hidden and the date above, the date line comes first and no AM/PM follows.
		assertTrue(preview.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d\\n\\d\\d:\\d\\d"));
		// The widget got the changes too: date_below is empty, and date_above has size 20 from the
		// int that IntEditTextPreference stored.
		assertEquals("", text(7, R.id.date_below));
		assertEquals(20, ((TextView) view(7, R.id.date_above)).getTextSize(), 0.01);
	}
	
	@Test public void aChangeWhileUpdatesAreSuppressedIsNotPassedOn() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		// Set before the change, so the listener returns at once and nothing is broadcast.
		activity.updatesSuppressed = true;
		((CheckBoxPreference) activity.findPreference("7_date_show")).setChecked(false);
		idle();
		assertEquals(0, prefUpdates());
	}
	
	@Test public void nestedScreensShowInPlaceAndBackReturnsToTheRoot() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		// The root's fourth entry is a nested screen; clicking it swaps that screen in while the
		// preview stays.
		PreferenceScreen time = (PreferenceScreen) activity.rootScreen.getPreference(3);
		click(time);
		assertSame(time, activity.getPreferenceScreen());
		assertNotNull(activity.findViewById(R.id.clock_text));
		// The first back returns to the root, and the second finishes the activity.
		activity.onBackPressed();
		assertSame(activity.rootScreen, activity.getPreferenceScreen());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test public void aYearOffsetThatIsNotAWholeNumberIsPutBackTo0() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		EditTextPreference yearOffset = (EditTextPreference) activity.findPreference("7_year_offset");
		// A whole number, even a negative one, is kept as text; "1.5" is replaced with "0" by the
		// runnable posted on that change.
		yearOffset.setText("-1911");
		idle();
		assertEquals("-1911", prefs().getString("7_year_offset", null));
		yearOffset.setText("1.5");
		idle();
		assertEquals("0", prefs().getString("7_year_offset", null));
	}
	
	@Test public void launchingAnAppIsPickedStoredAndPutBackOnCancel() {
		installApp("com.example.notes");
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		ListPreference action = (ListPreference) activity.findPreference("7_time_onclick_action");
		// The click listener runs before the value changes, in the order a user's tap and choice
		// would give.
		click(action);
		action.setValue("Launch an app");
		idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The list also holds this app's own launcher activity, so the notes app is found by
		// label, not by position.
		CharSequence[] apps = shadowOf(picker).getItems();
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].toString().contains("notes")) {
				shadowOf(picker).clickOnItem(i);
			}
		}
		idle();
		// The picked package is stored under the action key plus _package_name, and tapping the
		// time then starts that package.
		assertEquals("com.example.notes", prefs().getString("7_time_onclick_action_package_name", null));
		assertEquals("com.example.notes", tap(7, R.id.time).getComponent().getPackageName());
		
		// Choosing the app again opens the picker again; cancelling it keeps launching the app.
		click(action);
		action.setValue("Launch an app");
		idle();
		assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals("Launch an app", prefs().getString("7_time_onclick_action", null));
		assertEquals("Launch an app", action.getValue());
	}
	
	@Test public void aCancelledPickerPutsBackTheAlternateOrTheDefaultAction() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		// false selects the date action's callback.
		ActionSelectionCallback dateCallback = new ActionSelectionCallback(activity, false);
		prefs().edit().putString("7_date_onclick_action", "Launch an app").commit();
		// With nothing remembered before a dialog, cancelling leaves the launch action stored.
		dateCallback.onPickerDismissed();
		assertEquals("Launch an app", prefs().getString("7_date_onclick_action", null));
		
		// A remembered value with extra text after the launch action is put back as the plain
		// launch action, while another action is put back unchanged.
		activity.dateActionBeforeDialog = "Launch an app_with_tricky_change";
		dateCallback.onPickerDismissed();
		assertEquals("Launch an app", prefs().getString("7_date_onclick_action", null));
		activity.dateActionBeforeDialog = "Open the settings";
		dateCallback.onPickerDismissed();
		assertEquals("Open the settings", prefs().getString("7_date_onclick_action", null));
		// Cancelling leaves change handling switched on.
		assertFalse(activity.updatesSuppressed);
	}
	
	@Test public void theReadmeShowsInADialog() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		click(activity.findPreference("7_readme"));
		// The readme dialog reuses the launcher text view.
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.launcher_text);
		assertTrue(text.getText().toString().startsWith(activity.getString(R.string.readme_content)));
	}
	
	@Test public void linksOpenTheMarketElseTheWebElseADialogCopiesThem() {
		NiceSimpleClockPreferenceActivity activity = openSettings(7);
		// startActivity now fails for intents that nothing resolves, so the link falls back step
		// by step.
		shadowOf(app()).checkActivities(true);
		Preference link = activity.findPreference("7_market_link");
		String web = "http://market.android.com/details?id=com.renvetor.nicesimpleclock";
		click(link);
		// Nothing resolves either address yet, so a dialog appears whose positive button copies
		// the web address to the clipboard.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(web, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		
		// Once the web address resolves it is opened. The licence link's market address is opened
		// once it resolves.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		click(link);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		String market = "market://details?id=com.renvetor.license";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
		click(activity.findPreference("7_license_link"));
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
