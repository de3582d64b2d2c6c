/*
 * Shows the picker as soon as it is constructed. It asks the package manager for every
 * MAIN/LAUNCHER activity, sorts them by display name and lists their labels in an AlertDialog,
 * with itself as the click and cancel listener. A tapped row's index picks the same entry of apps,
 * and that entry's package goes to the listener.
 */
package com.renvetor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.List;

/**
 * A dialog listing the launchable apps by label; it tells the listener which one was picked or
 * that it was cancelled.
 */
public class AppPicker implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	
	final AppPickerListener listener;
	final List<ResolveInfo> apps;
	
	public AppPicker(Context context, AppPickerListener listener) {
		this.listener = listener;
		PackageManager pm = context.getPackageManager();
		apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		// Sorting before the labels are built keeps label i and apps entry i the same app, and
		// onClick depends on that.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
		CharSequence[] labels = new CharSequence[apps.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = apps.get(i).loadLabel(pm);
		}
		new AlertDialog.Builder(context).setItems(labels, this).setOnCancelListener(this).show();
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		listener.onPackageSelected(apps.get(which).activityInfo.packageName);
	}
	
	@Override public void onCancel(DialogInterface dialog) {
		listener.onPickerDismissed();
	}
}
