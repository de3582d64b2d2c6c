/*
 * Widget provider whose bitmap is 200 wide and 200 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetTwoTimesTwoProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 200;
	}

	@Override protected int getBitmapHeight() {
		return 200;
	}
}
