/*
 * Widget provider whose bitmap is 100 wide and 100 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetOneTimesOneProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 100;
	}

	@Override protected int getBitmapHeight() {
		return 100;
	}
}
