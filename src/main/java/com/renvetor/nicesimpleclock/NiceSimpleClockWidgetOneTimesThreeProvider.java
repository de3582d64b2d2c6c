/*
 * Widget provider whose bitmap is 300 wide and 100 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetOneTimesThreeProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 300;
	}

	@Override protected int getBitmapHeight() {
		return 100;
	}
}
