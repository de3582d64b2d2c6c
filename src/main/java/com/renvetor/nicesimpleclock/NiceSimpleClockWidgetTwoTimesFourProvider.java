/*
 * Widget provider whose bitmap is 400 wide and 200 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetTwoTimesFourProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 400;
	}

	@Override protected int getBitmapHeight() {
		return 200;
	}
}
