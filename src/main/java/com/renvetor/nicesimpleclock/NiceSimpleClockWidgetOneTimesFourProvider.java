/*
 * Widget provider whose bitmap is 400 wide and 100 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetOneTimesFourProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 400;
	}

	@Override protected int getBitmapHeight() {
		return 100;
	}
}
