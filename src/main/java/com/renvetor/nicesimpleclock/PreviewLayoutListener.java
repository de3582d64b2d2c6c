/*
 * Global-layout callback that draws the preview background once each time the activity sets
 * layoutPending. It measures the clock block and builds a background bitmap of that size from the
 * widget's colour, opacity and corner roundness settings. Unset settings fall back to the defaults
 * shown.
 */
package com.renvetor.nicesimpleclock;

import android.graphics.Bitmap;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final NiceSimpleClockPreferenceActivity activity;
	
	PreviewLayoutListener(NiceSimpleClockPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override public void onGlobalLayout() {
		// The flag is cleared first, so later layout passes do nothing until the activity sets it
		// again.
		if (activity.layoutPending) {
			activity.layoutPending = false;
			LinearLayout clockBlock = (LinearLayout) activity.findViewById(R.id.clock_block);
			int width = clockBlock.getWidth();
			int height = clockBlock.getHeight();
			
			ImageView backgroundImageView = (ImageView) activity.findViewById(R.id.preview_background);
			// Opacity is stored as a percent and scaled to 0..255, truncated toward zero. The
			// default 30 gives 30 / 100 * 255 = 76.5, so 76.
			Bitmap bitmap =
					NiceSimpleClockWidgetProvider.createBackgroundBitmap(
							activity.prefs.getInt(activity.widgetKeyPrefix + "background_color", -10653319),
							(int) (activity.prefs.getInt(activity.widgetKeyPrefix + "background_opacity", 30) / 100.0f * 255.0f),
							activity.prefs.getInt(activity.widgetKeyPrefix + "background_corner_roundness", 0),
							width,
							height
					);
			
			// A null bitmap is reported as out of memory, and the preview keeps whatever image it
			// had before.
			if (bitmap != null) {
				backgroundImageView.setImageBitmap(bitmap);
			} else {
				Toast.makeText(activity, activity.getString(R.string.toast_out_of_memory), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
