/*
 * Launcher screen that shows the how-to-use, readme, note and changelog texts, separated by blank
 * lines, in one TextView with clickable links. A Flurry session is opened in onStart and closed in
 * onStop unless testingMode is set.
 */
package com.renvetor.nicesimpleclock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class NiceSimpleClockLauncherAcitivity extends Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nice_simple_clock_launcher);
		
		// TextUtils.concat keeps the styling spans of the resource texts that getText returns,
		// which a plain String join would drop.
		CharSequence text = TextUtils.concat(getText(R.string.howtouse_content),
									"\n\n\n",
									getText(R.string.readme_content),
									"\n\n\n",
									getText(R.string.note),
									"\n\n\n",
									getText(R.string.changelog_content)
		);
		
		SpannableString s = new SpannableString(text);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@example.com"));
		// Every link type, email addresses included, is turned into a link only when some activity
		// can handle a mailto intent. Otherwise only web URLs become links, so no tap is left
		// without an app to open it.
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			Linkify.addLinks(s, Linkify.ALL);
		} else {
			Linkify.addLinks(s, Linkify.WEB_URLS);
		}
		TextView launcherText = (TextView) findViewById(R.id.launcher_text);
		launcherText.setText(s);
		// LinkMovementMethod is what makes the link spans respond to taps.
		launcherText.setMovementMethod(LinkMovementMethod.getInstance());
		launcherText.setTextSize(16);
	}

	@Override protected void onStart() {
		super.onStart();
		if (! NiceSimpleClockApplication.testingMode) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}
	
	@Override protected void onStop() {
		super.onStop();
		if (! NiceSimpleClockApplication.testingMode) {
			FlurryAgent.onEndSession(this);
		}
	}
}
