/*
 * Draws and refreshes a home-screen clock widget whose look is read per widget from the default
 * SharedPreferences, with keys prefixed by the widget id and an underscore. The framework's
 * onUpdate and a repeating minute alarm both lead to updateWidgetViews. It builds a RemoteViews
 * for every instance, with time, AM/PM and date text, a background bitmap and spacer views, and
 * pushes it through AppWidgetManager. Taps on the widget, the time or the date come back as
 * broadcasts to onReceive, which can require a 500 ms double tap before opening a chosen app or
 * the settings activity. Background bitmaps are kept in a static map keyed by widget id and are
 * rebuilt only when a preference change asks for a redraw or no entry exists.
 */
package com.renvetor.nicesimpleclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

import com.renvetor.common.LunarCalendar;

/**
 * updateWidgetViews looks up instances through getClass() and aims its click intents at
 * getClass(), so a subclass serves only its own widget ids and can change the rounded background
 * size by overriding getBitmapWidth and getBitmapHeight.
 */
public class NiceSimpleClockWidgetProvider extends AppWidgetProvider {

	private final String className = getClass().getName();
	
	/**
	 * The map is static so it lasts across broadcasts for as long as the process lives; after a
	 * process restart it starts empty and updateWidgetViews rebuilds each entry through its null
	 * check.
	 */
	static Map<Integer, Bitmap> bitmapCache = new HashMap<>();

	@Override
    public void onEnabled(Context context) {

		super.onEnabled(context);
		
    }
	
	@Override
    public void onDisabled(Context context) {

		// After the base call the shared minute alarm is cancelled, because no instance is left to
		// draw; scheduleAlarm sets it again on the next onUpdate or preference update.
		super.onDisabled(context);
		
        // 停止 Alarm 
        cancelAlarm(context);
        
    }

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		super.onDeleted(context, appWidgetIds);
		
	}

	/**
	 * Custom actions are handled first. Every action except the delete one then also reaches
	 * super.onReceive, which dispatches the standard widget broadcasts to onUpdate, onEnabled and
	 * onDisabled.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
    	
    	if(context == null || intent == null) 
    		return;
    	
        String action = intent.getAction();
        
        if(action == null)
        	return;

    	// The delete broadcast is passed to onDeleted by hand and returns early, so the base class
    	// never dispatches it a second time.
    	if(action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
    		
	    	int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        	
	        	onDeleted(context, new int[]{widgetId});
	        	
	        }// if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { 
	        
	        return;
    		
    	} else if(action.equals("com.renvetor.nicesimpleclock.action.WIDGET_ALARM_UPDATE")) {
        	
        	// Alarm ticks keep the cached backgrounds, so each minute only the text and layout are
        	// rebuilt.
        	updateWidgetViews(context, false);
        	
        } else if(action.equals("com.renvetor.nicesimpleclock.action.WIDGET_PREF_UPDATE")) {

	        // A preference change forces the background bitmap to be rebuilt, then resets the
	        // alarm so the ticks stay on minute boundaries.
	        updateWidgetViews(context, true);	// 重繪
	        scheduleAlarm(context);		// 更新 Alarm 

    	} else if(action.equals("com.renvetor.nicesimpleclock.action.WIDGET_TIME_CLICK") || action.equals("com.renvetor.nicesimpleclock.action.WIDGET_DATE_CLICK")) {

            // onClick 動作
        	boolean isTime = action.equals("com.renvetor.nicesimpleclock.action.WIDGET_TIME_CLICK");

    		// 判斷按了幾下的邏輯
        	boolean isDouble = false;
        	
	        // Without a valid widget id there are no per-widget keys to read, so the tap is
	        // ignored.
	        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	
	        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	            String keyPrefix = String.valueOf(widgetId) + "_";
	        	// When the double-tap setting is off, isDouble starts true and a single tap acts
	        	// at once; otherwise it stays false until the timing check below finds a second
	        	// tap. The time and date branches both read this same time-keyed setting.
	        	isDouble = !sp.getBoolean(keyPrefix + "time_onclick_action_require_double_click", false);	// 不需雙按則直接執行 
	        	
	    		if(!isDouble) {
	        	
		    		// 處理雙按
	            	String key = isTime ? "last_widget_time_click" : "last_widget_date_click";
	            	// The last tap time is stored per widget and per target, so taps on the time
	            	// and on the date are timed separately. Example: a tap at 10,000 ms stores
	            	// 10,000; a tap at 10,400 gives a difference of 400, which is at most 500, so
	            	// it counts as a double. The default 0 makes the first tap far too late to
	            	// pair.
	            	long lastClickTime = sp.getLong(keyPrefix + key, 0);
	                long currentClickTime = System.currentTimeMillis();
	                
	                // 如果上一次的按鍵小於 500 ms , 則當作是一次 double click event
	                if(currentClickTime - lastClickTime <= 500){
	                	// double click!!
	                	isDouble = true;
	                	// Resetting to 0 stops a third quick tap from pairing with the second one.
	                	sp.edit().putLong(keyPrefix + key, 0).commit();
	                } else {
	                    sp.edit().putLong(keyPrefix + key, currentClickTime).commit();
				}// if(diff <= 500)
	    		
	    		}// if(!isDouble)
	    		
	    		if(isDouble) {
	            
		            // 動作
		            String dateTimeOnclickActionCode = sp.getString(keyPrefix + (isTime ? "time_onclick_action" : "date_onclick_action"), "nothing");
					Resources r = context.getResources();
					String[] timeOnclickActionList = r.getStringArray(R.array.time_onclick_action_list);
	
		            if(dateTimeOnclickActionCode.equals(timeOnclickActionList[1])) {
		            	
		            	// 執行程式 
		            	String key = isTime ? "time_onclick_action_package_name" : "date_onclick_action_package_name";
		            	// With no stored package the name "nothing" is looked up. When
		            	// getLaunchIntentForPackage returns null, the settings screen opens
		            	// instead.
		            	String packageName = sp.getString(keyPrefix + key, "nothing");
		            	final Intent targetIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		            	
		            	if(targetIntent != null) {
	
			            	// FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver's
			            	// context has no activity task to start into.
			            	targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	try {
			            		context.startActivity(targetIntent);
			            	} catch(Exception e) {
			            		// Any failure to start the app is shown as a toast rather than
			            		// ending the receiver.
			            		Toast.makeText(context, context.getString(R.string.toast_selected_program_cannot_be_launched), Toast.LENGTH_LONG).show();
			            	}// try
			            	
		            	} else {
		            		
		                	// 開啟設定畫面 
		            		
			            	Intent settingsIntent = new Intent(context, NiceSimpleClockPreferenceActivity.class);
			            	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	// The widget id tells the settings activity which instance's
			            	// preferences to edit.
			            	settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			            	context.startActivity(settingsIntent);
	
		            	}// if(targetIntent != null) {
		            	
		            } else {
		            	
		            	// 開啟設定畫面 
		            	
		            	Intent settingsIntent = new Intent(context, NiceSimpleClockPreferenceActivity.class);
		            	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		            	context.startActivity(settingsIntent);
	
		            }// if(dateTimeOnclickActionCode.equals(timeOnclickActionList[1])) {
		            
	    		}// if(isDouble) {
    		
	        }// if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { 
        	
    	} else if(action.equals("com.renvetor.nicesimpleclock.action.WIDGET_CLICK")) {

	        // Taps on the whole widget area follow the same double-tap setting as the time, keep
	        // their own stored time under "last_widget_click", and can only open the settings
	        // screen.
	        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

	        	// 檢視是否按兩下
	        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	            String keyPrefix = String.valueOf(widgetId) + "_";
	        	// Same timing rule as above: a second tap within 500 ms of the stored time counts
	        	// as a double, and the stored value is then reset to 0.
	        	boolean isDouble = !sp.getBoolean(keyPrefix + "time_onclick_action_require_double_click", false);	// 不需雙按則直接執行 
	        	
	    		if(!isDouble) {
	        	
	            	long lastClickTime = sp.getLong(keyPrefix + "last_widget_click", 0);
	                long currentClickTime = System.currentTimeMillis();
	                
	                // 如果上一次的按鍵小於 500 ms , 則當作是一次 double click event
	                if(currentClickTime - lastClickTime <= 500){
	                	// double click!!
	                	isDouble = true;
	                	sp.edit().putLong(keyPrefix + "last_widget_click", 0).commit();
	                } else {
	                    sp.edit().putLong(keyPrefix + "last_widget_click", currentClickTime).commit();
				}// if(diff <= 500)
	    		
	    		}// if(!isDouble)
	        	
	    		if(isDouble) {
	    		
		        	// 開啟設定畫面 
		        	
	            	Intent settingsIntent = new Intent(context, NiceSimpleClockPreferenceActivity.class);
	            	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	            	context.startActivity(settingsIntent);
	            	
	    		}// if(isDouble) {

	        }// if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { 
    		
    	}// if(action.equals("com.renvetor.nicesimpleclock.action.WIDGET_CLICK")) {  
	        
	    // The framework's standard widget broadcasts are dispatched here, after the custom
	    // handling.
	    super.onReceive(context, intent);
    	
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
        // Drawn at once; the alarm scheduled below redraws at each minute's start.
        updateWidgetViews(context, false);
        scheduleAlarm(context);
        
    }
        
	/**
	 * Pixel size of the background bitmap when corners are rounded; with no rounding,
	 * updateWidgetViews asks for a 1 by 1 bitmap instead.
	 */
	protected int getBitmapWidth() {
		return 100;
	}
	
	protected int getBitmapHeight() {
		return 100;
	}

    /**
     * Rebuilds the whole RemoteViews for every instance on each call. When redraw is false, the
     * background is taken from bitmapCache if an entry exists. Any exception is printed and
     * reported silently through ACRA; because the try wraps the loop, one failing widget ends the
     * pass for the widgets after it.
     */
    private void updateWidgetViews(Context context, boolean redraw) {
    	
    	try {
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	// 繪製到 Widget
            if(context != null && context.getResources() != null) {
			    
	    		// 日期格式 
	    		Resources r = context.getResources();
				// Stored preference strings are compared with entries of these arrays by index, so
				// reordering an array changes what each stored value means.
				String[] dateFormatList = r.getStringArray(R.array.date_format_list);
				String[] datePositionList = r.getStringArray(R.array.date_position_list);
				String[] ampmPositionList = r.getStringArray(R.array.ampm_position_list);
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Only ids bound to this exact class are returned, so each provider class updates
				// only its own widgets.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
			    
			    for(int i = 0; i < appWidgetIds.length; i++) {
			        
	                String keyPrefix = String.valueOf(appWidgetIds[i]) + "_";
			    	
			        // 取得XML檔名
			        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nice_simple_clock_widget);

					// 取得日期在上或在下
			        String datePositionCode = sp.getString(keyPrefix + "date_position", "Below the time");
			        // Any value other than index 0 of the position list, the default string
			        // included, puts the date below the time.
			        boolean isDatePositionBelow = !datePositionCode.equals(datePositionList[0]);	// datePositionList[0] 為上

			        int dateViewResId = isDatePositionBelow ? R.id.date_below : R.id.date_above;
			        int dateShadowViewResId = isDatePositionBelow ? R.id.date_below_shadow : R.id.date_above_shadow;
			        
			        // onClick
				    Intent widgetClickIntent = new Intent(context, getClass());
				    widgetClickIntent.setAction("com.renvetor.nicesimpleclock.action.WIDGET_CLICK");
				    widgetClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				    // Each PendingIntent uses the widget id as its request code, so instances get
				    // separate intents, and the three actions keep the area, time and date intents
				    // apart.
				    views.setOnClickPendingIntent(R.id.widget_block, PendingIntent.getBroadcast(context, appWidgetIds[i], widgetClickIntent, 0));

				    Intent timeClickIntent = new Intent(context, getClass());
				    timeClickIntent.setAction("com.renvetor.nicesimpleclock.action.WIDGET_TIME_CLICK");
				    timeClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				    views.setOnClickPendingIntent(R.id.time, PendingIntent.getBroadcast(context, appWidgetIds[i], timeClickIntent, 0));
		
				    Intent dateClickIntent = new Intent(context, getClass());
				    dateClickIntent.setAction("com.renvetor.nicesimpleclock.action.WIDGET_DATE_CLICK");
				    dateClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				    views.setOnClickPendingIntent(dateViewResId, PendingIntent.getBroadcast(context, appWidgetIds[i], dateClickIntent, 0));

			        // 時間與日期格式
			        boolean useEnglishAmPmDisplay = sp.getBoolean(keyPrefix + "use_english_date_ampm_display", false);

			        String timeFormatValue = sp.getString(keyPrefix + "time_format", "hh:mm");
			        String ampmFormatValue = sp.getString(keyPrefix + "ampm_format", "aa");
			        
			        // 24小時制
					boolean twentyFourHourFormat = sp.getBoolean(keyPrefix + "twenty_four_hour_format", false);	// 24小時制 
			        if(twentyFourHourFormat) {
		        		// Turning every 'h' into 'H' switches SimpleDateFormat from the 1-12 to
		        		// the 0-23 hour field: "hh:mm" becomes "HH:mm", and 15:05 shows as 15:05
		        		// instead of 03:05.
		        		timeFormatValue = timeFormatValue.replace('h', 'H');
			        }// if(twentyFourHourFormat) {
	
			        // 年份位移
					String yearOffset = sp.getString(keyPrefix + "year_offset", "0");
					// A year offset that does not parse falls back to 0.
					int yearOffsetInt = 0;
					try {
						yearOffsetInt = Integer.parseInt(yearOffset);
					} catch(Exception e) {}

			        DateFormat timeFormat = new SimpleDateFormat(timeFormatValue);
			        // With the English option the AM/PM marker is formatted in Locale.US;
			        // otherwise it uses the default locale's marker text.
			        DateFormat ampmFormat = useEnglishAmPmDisplay ? new SimpleDateFormat(ampmFormatValue, Locale.US) : new SimpleDateFormat(ampmFormatValue);

			        // 縮小並清空未使用的日期欄位
			        views.setFloat(isDatePositionBelow ? R.id.date_above : R.id.date_below, "setTextSize", 1);
			        views.setFloat(isDatePositionBelow ? R.id.date_above_shadow : R.id.date_below_shadow, "setTextSize", 1);
			        views.setTextViewText(isDatePositionBelow ? R.id.date_above : R.id.date_below, "");
			        views.setTextViewText(isDatePositionBelow ? R.id.date_above_shadow : R.id.date_below_shadow, "");
				    
				    // AM / PM
			        String ampmPositionValue = sp.getString(keyPrefix + "ampm_position", "Bottom-right corner");

			        // Bottom-right is the fallback when the stored value matches none of the four
			        // list entries.
			        int ampmTextViewResId = R.id.ampm_bottom_right;
			        int ampmShadowTextViewResId = R.id.ampm_bottom_right_shadow;

			        if(ampmPositionValue.equals(ampmPositionList[0])) {
				        
				        ampmTextViewResId = R.id.ampm_top_right;
				        ampmShadowTextViewResId = R.id.ampm_top_right_shadow;
				        
			        } else if(ampmPositionValue.equals(ampmPositionList[1])) {
				        
				        ampmTextViewResId = R.id.ampm_bottom_right;
				        ampmShadowTextViewResId = R.id.ampm_bottom_right_shadow;
				        
			        } else if(ampmPositionValue.equals(ampmPositionList[2])) {
				        
				        ampmTextViewResId = R.id.ampm_top_left;
				        ampmShadowTextViewResId = R.id.ampm_top_left_shadow;
				        
			        } else if(ampmPositionValue.equals(ampmPositionList[3])) {
				        
				        ampmTextViewResId = R.id.ampm_bottom_left;
				        ampmShadowTextViewResId = R.id.ampm_bottom_left_shadow;
				        
			        }// if(ampmPositionValue.equals(ampmPositionList[0])) {
			        
			        // 隱藏四個位置
			        views.setViewVisibility(R.id.ampm_bottom_left, View.GONE);
			        views.setViewVisibility(R.id.ampm_top_left, View.GONE);
			        views.setViewVisibility(R.id.ampm_bottom_right, View.GONE);
			        views.setViewVisibility(R.id.ampm_top_right, View.GONE);

			        // 隱藏四個位置的陰影
			        views.setViewVisibility(R.id.ampm_bottom_left_shadow, View.GONE);
			        views.setViewVisibility(R.id.ampm_top_left_shadow, View.GONE);
			        views.setViewVisibility(R.id.ampm_bottom_right_shadow, View.GONE);
			        views.setViewVisibility(R.id.ampm_top_right_shadow, View.GONE);

			        // A new bitmap is built only on a preference-driven redraw or when this widget
			        // has no cached bitmap yet.
			        if(redraw || bitmapCache.get(appWidgetIds[i]) == null) {

				        int backgroundOpacityInt = sp.getInt(keyPrefix + "background_opacity", 30);
						// Opacity is stored as a percentage. The default 30 gives 0.3, and the
						// alpha below becomes (int)(255 * 0.3) = 76.
						float backgroundOpacity = backgroundOpacityInt / 100.0f;
			        	
						// 背景 
				        int backgroundColor = sp.getInt(keyPrefix + "background_color", -10653319);
				        int alpha = (int)(255 * backgroundOpacity);
				        int roundPixels = sp.getInt(keyPrefix + "background_corner_roundness", 0);
				        
				        // 無圓角時只需 1x1 的點陣圖，會自動放大 
				        int bitmapWidth = roundPixels == 0 ? 1 : getBitmapWidth();
				        int bitmapHeight = roundPixels == 0 ? 1 : getBitmapHeight();
				        
				        // On memory failure createBackgroundBitmap returns null and any existing
				        // cache entry stays in use. The toast appears only on redraws, so minute
				        // ticks stay silent.
				        Bitmap bmp = createBackgroundBitmap(backgroundColor, alpha, roundPixels, bitmapWidth, bitmapHeight);
				        if(bmp != null) {
				        	
				        	bitmapCache.put(appWidgetIds[i], bmp);
				        	
				        } else if(redraw) {
				        	
			        		Toast.makeText(context, context.getString(R.string.toast_out_of_memory), Toast.LENGTH_SHORT).show();
			        		
		        		}// if(bmp != null) {
			        	
			        }// if(redraw || (bitmapCache.get(appWidgetIds[i]) == null)) {
			        
			        // If no bitmap has ever been built for this widget, the background image is
			        // left unset.
			        Bitmap cachedBitmap = bitmapCache.get(appWidgetIds[i]);
			        if(cachedBitmap != null) {
						views.setImageViewBitmap(R.id.background_image, cachedBitmap);
			        }// if(cachedBitmap != null) {

			        // The calendar starts at the device's local time; the offsets below shift the
			        // shown value rather than the time zone.
			        Calendar calendar = Calendar.getInstance();

                    // 時區位移
					String timeOffset = sp.getString(keyPrefix + "time_offset", "0");
					// A half-hour offset is split into whole hours plus 30 minutes, with the sign
					// taken from the string. For example, "-3.5" gives -3 hours and -30 minutes,
					// and "-0.5" gives 0 hours and -30 minutes. A value that is not a number
					// throws here and ends the pass through the outer catch.
					if(timeOffset.endsWith(".5")) {
						
						String timeOffsetPlus = timeOffset.replace(".5", "");
						calendar.add(Calendar.HOUR, Integer.parseInt(timeOffsetPlus));
						calendar.add(Calendar.MINUTE, timeOffsetPlus.startsWith("-") ? -30 : 30);
						
					} else {
						
						calendar.add(Calendar.HOUR, Integer.parseInt(timeOffset));
						
					}// if(timeOffset.endsWith(".5")) {
					
					// 年位移 
					calendar.add(Calendar.YEAR, yearOffsetInt);
			         
			        // 時間文字樣式 
					String timeTextStyleCode = sp.getString(keyPrefix + "time_text_style", "Normal");

					String timePart = timeFormat.format(calendar.getTime());
					// For italic styles a trailing space is added so the slanted text has room on
					// the right.
					timePart += timeTextStyleCode.equals("Italic") || timeTextStyleCode.equals("BoldItalic") ? " " : "";	// 留 padding
					SpannableString timeSpannableText = new SpannableString(timePart);

			        if(timeTextStyleCode.equals("Bold")) { // 粗體 
			        	// Each span covers the whole string, padding space included; an unknown
			        	// style code leaves the text plain.
			        	timeSpannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, timeSpannableText.length(), 0);
			        } else if(timeTextStyleCode.equals("Italic")) { // 斜體 
			        	timeSpannableText.setSpan(new StyleSpan(Typeface.ITALIC), 0, timeSpannableText.length(), 0);
			        } else if(timeTextStyleCode.equals("BoldItalic")) { // 粗斜體 
			        	timeSpannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, timeSpannableText.length(), 0);
			        }// if(timeTextStyleCode.equals("Bold")) {
		            
			        // 時間
			        views.setTextViewText(R.id.time, timeSpannableText);

					// When enabled, the shadow view repeats the same styled text.
					if (sp.getBoolean(keyPrefix + "time_shadow_enable", false)) {
						// 時間陰影
						
				        views.setTextViewText(R.id.time_shadow, timeSpannableText);
				        views.setViewVisibility(R.id.time_shadow, View.VISIBLE);
				        
					} else {
						// 隱藏時間陰影 
						
				        views.setViewVisibility(R.id.time_shadow, View.GONE);
				        
					}// if (sp.getBoolean("time_shadow_enable", false)) {
		            
			        // AM / PM 文字樣式 
					String ampmTextStyleCode = sp.getString(keyPrefix + "ampm_text_style", "Normal");

					// The AM/PM marker is formatted from the same shifted calendar, so an offset
					// that crosses noon flips the marker as well.
					String ampmPart = ampmFormat.format(calendar.getTime());
					ampmPart += ampmTextStyleCode.equals("Italic") || ampmTextStyleCode.equals("BoldItalic") ? " " : "";	// 留 padding
					SpannableString ampmSpannableText = new SpannableString(ampmPart);

			        if(ampmTextStyleCode.equals("Bold")) { // 粗體 
			        	ampmSpannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, ampmSpannableText.length(), 0);
			        } else if(ampmTextStyleCode.equals("Italic")) { // 斜體 
			        	ampmSpannableText.setSpan(new StyleSpan(Typeface.ITALIC), 0, ampmSpannableText.length(), 0);
			        } else if(ampmTextStyleCode.equals("BoldItalic")) { // 粗斜體 
			        	ampmSpannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, ampmSpannableText.length(), 0);
			        }// if(ampmTextStyleCode.equals("Bold")) {

			        // AM PM
			        views.setTextViewText(ampmTextViewResId, ampmSpannableText);

					// Only the shadow's text is set here; its size, colour and visibility are set
					// further down.
					if (sp.getBoolean(keyPrefix + "ampm_shadow_enable", false)) {
						// AM PM 陰影
						
				        views.setTextViewText(ampmShadowTextViewResId, ampmSpannableText);
				        
					}// if (sp.getBoolean("ampm_shadow_enable", false)) {
		            
		            
			        // 日期 文字樣式 
					String dateTextStyleCode = sp.getString(keyPrefix + "date_text_style", "Normal");

					String dateSeparator = sp.getString(keyPrefix + "date_separator", "/");

			        String yyyyMMddValue = sp.getString(keyPrefix + "date_format", "yyyy/MM/dd");
	
			        String weekdayFormat = sp.getString(keyPrefix + "date_weekday_format", "'(Hide the weekday)'");

			        String chineseLunarCalendarFormat = sp.getString(keyPrefix + "date_chinese_lunar_calendar_day_format", "'(不顯示農曆)'");

					// calendar.getTime() returns a new Date, so formatDateText can change that
					// Date's year for the lunar lookup without touching calendar.
					String datePart = formatDateText(yyyyMMddValue, weekdayFormat, 
											  chineseLunarCalendarFormat, dateSeparator, 
											  yearOffsetInt, useEnglishAmPmDisplay, 
											  calendar.getTime(), dateFormatList);
					datePart += dateTextStyleCode.equals("Italic") || dateTextStyleCode.equals("BoldItalic") ? " " : "";	// 留 padding

					SpannableString dateSpannableText = new SpannableString(datePart);

			        if(dateTextStyleCode.equals("Bold")) { // 粗體 
			        	dateSpannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, dateSpannableText.length(), 0);
			        } else if(dateTextStyleCode.equals("Italic")) { // 斜體 
			        	dateSpannableText.setSpan(new StyleSpan(Typeface.ITALIC), 0, dateSpannableText.length(), 0);
			        } else if(dateTextStyleCode.equals("BoldItalic")) { // 粗斜體 
			        	dateSpannableText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, dateSpannableText.length(), 0);
			        }// if(dateTextStyleCode.equals("Bold")) {

			        // 日期
			        views.setTextViewText(dateViewResId, dateSpannableText);

					if (sp.getBoolean(keyPrefix + "date_shadow_enable", false)) {
						// 日期陰影
						
				        views.setTextViewText(dateShadowViewResId, dateSpannableText);
				        
					}// if (sp.getBoolean("date_shadow_enable", false)) {
		            
			        // 時間字型大小 (sp)
			        views.setFloat(R.id.time, "setTextSize", sp.getInt(keyPrefix + "time_size", 30));
			        // Horizontal scale is stored as a percentage: 100 keeps normal width and 80
			        // gives 0.8.
			        views.setFloat(R.id.time, "setTextScaleX", sp.getInt(keyPrefix + "time_scalex", 100) / 100f);
					views.setTextColor(R.id.time, sp.getInt(keyPrefix + "time_color", Color.WHITE));	// 文字色彩
			        
					// 時間陰影
					if(sp.getBoolean(keyPrefix + "time_shadow_enable", false)) {
						
				        // The shadow takes the same size and scale as the time so the two texts
				        // line up.
				        views.setFloat(R.id.time_shadow, "setTextSize", sp.getInt(keyPrefix + "time_size", 30));
				        views.setFloat(R.id.time_shadow, "setTextScaleX", sp.getInt(keyPrefix + "time_scalex", 100) / 100f);
						views.setTextColor(R.id.time_shadow, sp.getInt(keyPrefix + "time_shadow_color", -13421773));	// 文字色彩
						
					}// if(sp.getBoolean("time_shadow_enable", false)) {
			        
					// AM PM 在左下時，以透明的左上文字佔位 
			        if(ampmTextViewResId == R.id.ampm_bottom_left) {
			        	
				        // The top-left placeholder copies the AM/PM size, scale and text, so the
				        // space it reserves above matches the bottom-left marker exactly. Its
				        // visibility follows the ampm_show setting.
				        views.setFloat(R.id.ampm_top_left, "setTextSize", sp.getInt(keyPrefix + "ampm_size", 10));
						views.setTextColor(R.id.ampm_top_left, Color.TRANSPARENT);	// 文字色彩
				        views.setFloat(R.id.ampm_top_left, "setTextScaleX", sp.getInt(keyPrefix + "ampm_scalex", 100) / 100f);
				        views.setViewVisibility(R.id.ampm_top_left, sp.getBoolean(keyPrefix + "ampm_show", true) ? View.VISIBLE : View.GONE);
				        views.setTextViewText(R.id.ampm_top_left, ampmSpannableText);
			        	
				        views.setFloat(R.id.ampm_top_left_shadow, "setTextSize", sp.getInt(keyPrefix + "ampm_size", 10));
						views.setTextColor(R.id.ampm_top_left_shadow, Color.TRANSPARENT);	// 文字色彩
				        views.setFloat(R.id.ampm_top_left_shadow, "setTextScaleX", sp.getInt(keyPrefix + "ampm_scalex", 100) / 100f);
				        views.setViewVisibility(R.id.ampm_top_left_shadow, sp.getBoolean(keyPrefix + "ampm_show", true) ? View.VISIBLE : View.GONE);
				        views.setTextViewText(R.id.ampm_top_left_shadow, ampmSpannableText);
				        
				        // These assignments leave the ids unchanged, since the branch runs only
				        // when they already point at bottom-left.
				        ampmTextViewResId = R.id.ampm_bottom_left;
				        ampmShadowTextViewResId = R.id.ampm_bottom_left_shadow;
			        	
			        }// if(ampmTextViewResId == R.id.ampm_bottom_left) {
			        
					// 顯示 AM PM ? 
					if(sp.getBoolean(keyPrefix + "ampm_show", true)) {
						
				        // Only the chosen AM/PM view and its shadow are made visible again; the
				        // other three stay hidden from the earlier reset.
				        views.setFloat(ampmTextViewResId, "setTextSize", sp.getInt(keyPrefix + "ampm_size", 10));
						views.setTextColor(ampmTextViewResId, sp.getInt(keyPrefix + "ampm_color", Color.WHITE));	// 文字色彩
				        views.setFloat(ampmTextViewResId, "setTextScaleX", sp.getInt(keyPrefix + "ampm_scalex", 100) / 100f);
				        views.setViewVisibility(ampmTextViewResId, View.VISIBLE);	// 顯示
						
						if(sp.getBoolean(keyPrefix + "ampm_shadow_enable", false)) {
							
					        views.setFloat(ampmShadowTextViewResId, "setTextSize", sp.getInt(keyPrefix + "ampm_size", 10));
							views.setTextColor(ampmShadowTextViewResId, sp.getInt(keyPrefix + "ampm_shadow_color", Color.WHITE));	// 文字色彩
					        views.setFloat(ampmShadowTextViewResId, "setTextScaleX", sp.getInt(keyPrefix + "ampm_scalex", 100) / 100f);
							views.setViewVisibility(ampmShadowTextViewResId, View.VISIBLE);	// 顯示陰影
							
						} else {
							// 隱藏陰影
							
							views.setViewVisibility(ampmShadowTextViewResId, View.GONE);
							
						}// if(sp.getBoolean("ampm_shadow_enable", false)) {
						
					} else {
						// 隱藏
						
				        views.setViewVisibility(ampmTextViewResId, View.GONE);
						views.setViewVisibility(ampmShadowTextViewResId, View.GONE);
						
					}// if(sp.getBoolean("ampm_show", true)) {
			        
			        
					// 顯示日期 ? 
					if(sp.getBoolean(keyPrefix + "date_show", true)) {
						
				        // Date size, colour and scale are applied only when the date is shown;
				        // otherwise both the date and its shadow are hidden.
				        views.setFloat(dateViewResId, "setTextSize", sp.getInt(keyPrefix + "date_size", 12));
						views.setTextColor(dateViewResId, sp.getInt(keyPrefix + "date_color", Color.WHITE));	// 文字色彩
				        views.setFloat(dateViewResId, "setTextScaleX", sp.getInt(keyPrefix + "date_scalex", 100) / 100f);
				        views.setViewVisibility(dateViewResId, View.VISIBLE);	// 顯示
						
						if(sp.getBoolean(keyPrefix + "date_shadow_enable", false)) {
							
					        views.setFloat(dateShadowViewResId, "setTextSize", sp.getInt(keyPrefix + "date_size", 12));
							views.setTextColor(dateShadowViewResId, sp.getInt(keyPrefix + "date_shadow_color", Color.WHITE));	// 文字色彩
					        views.setFloat(dateShadowViewResId, "setTextScaleX", sp.getInt(keyPrefix + "date_scalex", 100) / 100f);
							views.setViewVisibility(dateShadowViewResId, View.VISIBLE);	// 顯示陰影
							
						} else {
							// 隱藏陰影
							
							views.setViewVisibility(dateShadowViewResId, View.GONE);
							
						}// if(sp.getBoolean("date_shadow_enable", false)) {
						
					} else {
						// 隱藏
						
				        views.setViewVisibility(dateViewResId, View.GONE);
						views.setViewVisibility(dateShadowViewResId, View.GONE);
						
					}// if(sp.getBoolean(keyPrefix + "date_show", true)) {
			        
					// 橫向位置
			        String rightPadding = "";
					String leftPadding = "";

					// Horizontal position is set by filling one side's spacer with spaces: -3 puts
					// three spaces on the right, 4 puts four on the left, and 0 leaves both empty.
					int horizontalPosition = sp.getInt(keyPrefix + "clock_horizontal_position", 0);
			        if(horizontalPosition < 0) {

				        for(int j = 0; j < -horizontalPosition; j++) {
				        	rightPadding += " ";
				        }
				        
			        } else {

				        for(int j = 0; j < horizontalPosition; j++) {
				        	leftPadding += " ";
				        }
				        
			        }// if(horizontalPosition < 0) {

			        views.setTextViewText(R.id.left_padding_text, leftPadding);
			        views.setTextViewText(R.id.right_padding_text, rightPadding);
			        
					// 垂直位置
					int verticalPosition = sp.getInt(keyPrefix + "clock_vertical_position", 0);

					// 置中

			        if(verticalPosition == 0) {
			        	
			        	// Position 0 hides both vertical spacers and shrinks them to size 1.
			        	views.setFloat(R.id.top_padding_text, "setTextSize", 1);
			        	views.setFloat(R.id.bottom_padding_text, "setTextSize", 1);
						views.setViewVisibility(R.id.top_padding_text, View.GONE);
						views.setViewVisibility(R.id.bottom_padding_text, View.GONE);

					// 下移
			        } else if(verticalPosition > 0) {

			        	views.setFloat(R.id.top_padding_text, "setTextSize", 1);
			        	// Moving down grows the bottom spacer to twice the value in sp, so a
			        	// position of 5 gives size 10.
			        	views.setFloat(R.id.bottom_padding_text, "setTextSize", (float)verticalPosition * 2);
						views.setViewVisibility(R.id.top_padding_text, View.GONE);
						views.setViewVisibility(R.id.bottom_padding_text, View.VISIBLE);

					// 上移
			        } else {

			        	// A negative value uses its magnitude: -4 gives a top spacer of size 8.
			        	views.setFloat(R.id.top_padding_text, "setTextSize", (float)-verticalPosition * 2);
			        	views.setFloat(R.id.bottom_padding_text, "setTextSize", 1);
						views.setViewVisibility(R.id.top_padding_text, View.VISIBLE);
						views.setViewVisibility(R.id.bottom_padding_text, View.GONE);

			        }// if(verticalPosition == 0) {
					
					// 更新 Widget
					appWidgetManager.updateAppWidget(appWidgetIds[i], views);
					
			    }// for(int i = 0; i < appWidgetIds.length; i++) {
	    		
            } else {

			    // With no context or resources, no widget is updated and the case is reported
			    // silently through ACRA.
			    ACRA.getErrorReporter().handleSilentException(new Exception("context == null || context.getResources() == null"));
			    
		    }// if(context != null && context.getResources() != null) {
    		
    	} catch(Exception e) {
	        e.printStackTrace();
	        ACRA.getErrorReporter().handleSilentException(e);
    	}// try
	        
    }// private void updateWidgetViews(Context context, boolean redraw) {
    
    
    /**
     * The first update fires at the start of the next minute, then every 60 s on the minute.
     * RTC does not wake the device; a missed tick is delivered when it wakes. Because the
     * PendingIntent has the same action and request code 0, each call replaces the alarm instead
     * of adding another.
     */
    private void scheduleAlarm(Context context) {
    	
    	// Worked first trigger: at 12:34:56.789 the millis are divided down to whole minutes,
    	// increased by one and multiplied by 60,000, which gives 12:35:00.000.
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    	// 下一分鐘開始，每分鐘更新一次 
    	am.setRepeating(AlarmManager.RTC, (System.currentTimeMillis() / (60 * 1000) + 1) * (60 * 1000), 60 * 1000, 
				PendingIntent.getBroadcast(context, 0, new Intent("com.renvetor.nicesimpleclock.action.WIDGET_ALARM_UPDATE"), PendingIntent.FLAG_UPDATE_CURRENT));
    	
    }
    
    /**
     * Builds a PendingIntent that matches scheduleAlarm's (same action, request code 0, no target
     * component), so AlarmManager.cancel finds and removes that alarm.
     */
    private void cancelAlarm(Context context) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.renvetor.nicesimpleclock.action.WIDGET_ALARM_UPDATE"), PendingIntent.FLAG_UPDATE_CURRENT);

        try {
        	
    		am.cancel(pi);
    		
        } catch(Exception e) {
        	
        	e.printStackTrace();
        	
        }// try

	}// private void cancelAlarm(Context context) {

    /**
     * Returns an ARGB_8888 bitmap filled with the colour, or with a rounded rectangle of it when
     * roundPixels is not 0. It returns null if allocation throws OutOfMemoryError, and sizes below
     * 1 are raised to 1.
     */
    public static Bitmap createBackgroundBitmap(int backgroundColor, int alpha, 
    										    int roundPixels, int bitmapWidth, 
    										    int bitmapHeight) {    	

        // Keeps the RGB bits and puts alpha, 0 to 255, into the alpha byte. For example,
        // 0xFF112233 with 76 (0x4C) gives 0x4C112233.
        int backgroundColorWithAlpha = (backgroundColor & 0x00FFFFFF) + (alpha << 24);

        Bitmap output = null;
    	
        try {

        	if(bitmapWidth < 1)
        		bitmapWidth = 1;
        	
        	if(bitmapHeight < 1)
        		bitmapHeight = 1;
        	
	        // Without rounding, drawColor fills every pixel and no Paint is needed.
	        if(roundPixels == 0) {
	        	output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(output);
			    canvas.drawColor(backgroundColorWithAlpha);
			    
	        } else {
	        	output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(output);
		    
	            final Paint paint = new Paint();
	            // The rect ends one pixel inside the bitmap; a 100-pixel side spans 0 to 99.
	            final Rect rect = new Rect(0, 0, bitmapWidth - 1, bitmapHeight - 1);
	
	            paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
	            
	            paint.setColor(backgroundColorWithAlpha);
	            // roundPixels serves as both corner radii. Pixels outside the rounded shape stay
	            // transparent, because a new ARGB_8888 bitmap starts cleared.
	            canvas.drawRoundRect(new RectF(rect), roundPixels, roundPixels, paint);
	            
	        }// if(roundPixels == 0) {
        } catch(OutOfMemoryError e) {
        	
        	e.printStackTrace();
        	output = null;
        	
        }// try
            
        return output;
    	
    }// public static Bitmap createBackgroundBitmap(...) {

	/**
	 * Builds a SimpleDateFormat pattern from the stored date pattern, separator and weekday
	 * pattern, formats currentDate with it, then adds lunar day text. Stored weekday and lunar
	 * patterns contain the literal "yyyy/MM/dd" to show where the date goes: text after it is
	 * appended and text before it is put in front. A value containing "'(" turns that part off.
	 * currentDate is changed in place when lunar text is requested.
	 */
	public static String formatDateText(String yyyyMMddValue, 
										String weekdayFormat, 
										String chineseLunarCalendarFormat, 
										String dateSeparator, 
										int yearOffset, 
										boolean useEnglishAmPmDisplay, 
										Date currentDate, 
										String[] dateFormatList) {

		// The entry at index 0 of the date format list gives an empty date part, so only weekday
		// or lunar text may remain.
		String datePart = yyyyMMddValue.equals(dateFormatList[0]) ? "" : yyyyMMddValue;			
		// Only the first character of the separator is used: "-" turns "yyyy/MM/dd" into
		// "yyyy-MM-dd".
		datePart = datePart.replace('/', dateSeparator.charAt(0));
		
		// Example: weekday pattern "yyyy/MM/dd (EEE)" with date part "yyyy-MM-dd" gives
		// "yyyy-MM-dd (EEE)", while "EEE yyyy/MM/dd" gives "EEE yyyy-MM-dd", since the marker is
		// then taken to be at the end.
		if(!weekdayFormat.contains("'(")) {
			if(weekdayFormat.indexOf("yyyy/MM/dd") == 0) 
				datePart += weekdayFormat.substring("yyyy/MM/dd".length() , weekdayFormat.length());
			else
				datePart = weekdayFormat.substring(0, weekdayFormat.length() - "yyyy/MM/dd".length()) + datePart;
		}// if(!weekdayFormat.contains("'(")) {
		
		// With a year offset the year uses pattern "y", which is not padded to four digits; an
		// offset of -2000 on 2024 shows "24" rather than "0024".
		if(yearOffset != 0)
			datePart = datePart.replace("yyyy", "y");

		DateFormat dateFormat;
		// When the pattern contains the entry at index 1 of the list, the locale's default date
		// style replaces the pattern.
		if(datePart.contains(dateFormatList[1])) {	// dateFormatList[1] 為系統預設日期格式
	        dateFormat = useEnglishAmPmDisplay ? DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US) : DateFormat.getDateInstance();
		} else {
	        dateFormat = useEnglishAmPmDisplay ? new SimpleDateFormat(datePart, Locale.US) : new SimpleDateFormat(datePart);
		}
		String dateText = dateFormat.format(currentDate.getTime());

		// The locale style cannot hold the weekday, so the weekday is formatted on its own with
		// the marker removed and attached on the side the marker shows.
		if(datePart.contains(dateFormatList[1]) && !weekdayFormat.contains("'(")) {	// 系統預設日期格式另外加上星期
			String weekdayPattern = weekdayFormat.replace("yyyy/MM/dd", "");
			String weekdayText = (useEnglishAmPmDisplay ? new SimpleDateFormat(weekdayPattern, Locale.US) : new SimpleDateFormat(weekdayPattern)).format(currentDate);
			
			if(weekdayFormat.indexOf("yyyy/MM/dd") == 0)
				dateText += weekdayText;
			else
				dateText = weekdayText + dateText;
		}// if(datePart.contains(dateFormatList[1])) {
		
		if(!chineseLunarCalendarFormat.contains("'(")) {

			// 農曆以未位移的年份計算
			currentDate.setYear(currentDate.getYear() - yearOffset);
	        
			// The date marker is removed first; then the literal token 初三 in the stored pattern is
			// replaced by the day text from LunarCalendar.getLunarDayText.
			String chineseLunarCalendar = chineseLunarCalendarFormat.replace("yyyy/MM/dd", "").replace("初三", LunarCalendar.getLunarDayText(currentDate));
			
			// As with the weekday, a marker at the start appends the lunar text and any other
			// position puts it in front.
			if(chineseLunarCalendarFormat.indexOf("yyyy/MM/dd") == 0)
				dateText += chineseLunarCalendar;
			else
				dateText = chineseLunarCalendar + dateText;
		}// if(!chineseLunarCalendarFormat.contains("'(")) {

		return dateText;
		
	}// public static String formatDateText(...) {
    
}
