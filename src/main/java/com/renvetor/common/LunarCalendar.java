/*
 * Reads the lunar day from the platform's ChineseCalendar and spells it out in characters.
 */
package com.renvetor.common;

import android.icu.util.ChineseCalendar;

import java.util.Date;

public class LunarCalendar {
	
	/**
	 * The Chinese lunar day of the given date in its usual form: 初一 to 初十, 十一 to 二十,
	 * 廿一 to 廿九 and 三十.
	 */
	public static String getLunarDayText(Date date) {
		int day = new ChineseCalendar(date).get(ChineseCalendar.DAY_OF_MONTH);
		if (day % 10 == 0) {
			return day == 10 ? "初十" : day == 20 ? "二十" : "三十";
		}
		// For days not ending in 0, day / 10 picks the prefix and day % 10 the digit, so 23 gives
		// 廿 plus 三.
		return "初十廿".charAt(day / 10) + "一二三四五六七八九".substring(day % 10 - 1, day % 10);
	}
}
