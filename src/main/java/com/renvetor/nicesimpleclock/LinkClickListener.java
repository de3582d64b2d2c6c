package com.renvetor.nicesimpleclock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.flurry.android.FlurryAgent;

class LinkClickListener implements Preference.OnPreferenceClickListener {
	
	final String url;
	final NiceSimpleClockPreferenceActivity activity;
	
	LinkClickListener(NiceSimpleClockPreferenceActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override public boolean onPreferenceClick(Preference preference) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			i.setData(Uri.parse(url.replace("market://details?id=", "http://market.android.com/details?id=")));
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e1) {
				// Same rewrite as the retry, held in a final variable so the dialog and the copy
				// listener get the same text.
				final String webLink = url.replace("market://details?id=", "http://market.android.com/details?id=");
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.link_cannot_be_opened_dialog_text) + "\n" + webLink)
						.setPositiveButton(R.string.link_cannot_be_opened_dialog_copy_button_text, new CopyLinkClickListener(this, webLink))
						.show();
			}
		}
		// The event is logged whether or not any attempt to open the URL succeeded.
		if (! NiceSimpleClockApplication.testingMode) {
			FlurryAgent.logEvent(url);
		}
		return true;
	}
}
