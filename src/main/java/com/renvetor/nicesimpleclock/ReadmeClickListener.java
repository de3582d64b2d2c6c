/*
 * Shows a dialog with the readme, note and changelog texts, preceded by a debug line when
 * testingMode is on. It uses the launcher layout's TextView and links text the same way as the
 * launcher screen. A "readme" Flurry event is logged unless testingMode is set.
 */
package com.renvetor.nicesimpleclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

class ReadmeClickListener implements Preference.OnPreferenceClickListener {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	ReadmeClickListener(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public boolean onPreferenceClick(Preference preference) {
		CharSequence text = TextUtils.concat("dEQ0UnFEcE00RngzVGZXbDNNWHZFNmc6MA".equals("") ? "TESTING MODE is ON " + activity.getString(R.string.debug_message) + "\n\n" : "",
				NiceSimpleClockApplication.testingMode ? "DEBUG MODE is ON " + activity.getString(R.string.debug_message) + "\n\n" : "",
				activity.getText(R.string.readme_content),
				"\n\n\n",
				activity.getText(R.string.note),
				"\n\n\n",
				activity.getText(R.string.changelog_content)
		);
		
		SpannableString s = new SpannableString(text);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@example.com"));
		// Every link type is used only if a mailto intent can be handled; otherwise only web URLs
		// become links.
		if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			Linkify.addLinks(s, Linkify.ALL);
		} else {
			Linkify.addLinks(s, Linkify.WEB_URLS);
		}
		
		// With a non-null root, the two-argument inflate attaches the layout to that root and
		// returns the root; with null it returns the inflated layout. The TextView is looked up in
		// whichever view comes back.
		View msgView = LayoutInflater.from(activity).inflate(R.layout.nice_simple_clock_launcher, (ViewGroup) activity.findViewById(R.id.launcher_layout_root));
		TextView tv = ((TextView) msgView.findViewById(R.id.launcher_text));
		tv.setText(s);
		new AlertDialog.Builder(activity)
				.setPositiveButton(android.R.string.ok, null)
				.setView(msgView)
				.create().show();
		// Set after the dialog is shown, but on the same TextView, so its links are tappable in
		// the dialog.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		if (! NiceSimpleClockApplication.testingMode) {
			FlurryAgent.logEvent("readme");
		}
		return true;
	}
}
