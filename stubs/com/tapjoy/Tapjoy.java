/*
 * Stand-in for the Tapjoy SDK: no Tapjoy service is reached here. It logs the connection, each
 * activity start and stop, and each event it is given, under the tag "Tapjoy", so a run shows them.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tapjoy {
	private static final String TAG = "Tapjoy";

	/**
	 * Only logs here; the SDK connects to Tapjoy's service.
	 */
	public static void connect(Context context, String sdkKey) {
		Log.i(TAG, "connect " + sdkKey);
	}

	public static void setDebugEnabled(boolean enabled) {
	}

	public static void setGcmSender(String senderId) {
		Log.i(TAG, "gcm sender " + senderId);
	}

	public static void onActivityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public static void onActivityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public static void trackEvent(String name) {
		Log.i(TAG, "event " + name);
	}

	public static void trackEvent(String category, String name, String parameter1, String parameter2) {
		Log.i(TAG, "event " + category + " " + name + " " + parameter1 + " " + parameter2);
	}
}
