/*
 * Widget provider whose bitmap is 200 wide and 100 high.
 */
package com.renvetor.nicesimpleclock;

public class NiceSimpleClockWidgetOneTimesTwoProvider extends NiceSimpleClockWidgetProvider {
	@Override protected int getBitmapWidth() {
		return 200;
	}

	@Override protected int getBitmapHeight() {
		return 100;
	}
}
