/*
 * Stand-in for Flurry analytics: no version that the registry serves has
 * onStartSession(Context, String). It keeps the open session and logs each call; it sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	
	static Context session;
	
	/**
	 * This stub ignores apiKey and starts no session, whereas the real agent uses the key to
	 * identify the app's analytics project when it starts a session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		session = context;
		Log.i("FlurryAgent", "session started: " + context.getClass().getSimpleName());
	}
	
	public static void onEndSession(Context context) {
		session = null;
		Log.i("FlurryAgent", "session ended: " + context.getClass().getSimpleName());
	}
	
	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", "event: " + eventId + (session == null ? " (no session)" : ""));
	}
}
