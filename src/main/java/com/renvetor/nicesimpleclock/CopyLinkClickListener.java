/*
 * Dialog button handler that puts a link that could not be opened on the clipboard and confirms
 * with a short toast. It reaches the activity through the LinkClickListener that built the dialog.
 */
package com.renvetor.nicesimpleclock;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.Toast;

class CopyLinkClickListener implements DialogInterface.OnClickListener {
	
	final String link;
	final LinkClickListener linkListener;
	
	CopyLinkClickListener(LinkClickListener linkListener, String link) {
		this.linkListener = linkListener;
		this.link = link;
	}
	
	/**
	 * Uses the deprecated android.text.ClipboardManager, hence the warning suppression. setText
	 * replaces whatever text the clipboard held.
	 */
	@SuppressWarnings("deprecation") @Override public void onClick(DialogInterface dialog, int which) {
		ClipboardManager cm = (ClipboardManager) linkListener.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(link);
		Toast.makeText(linkListener.activity, linkListener.activity.getString(R.string.link_cannot_be_opened_dialog_copy_done), Toast.LENGTH_SHORT).show();
	}
}
