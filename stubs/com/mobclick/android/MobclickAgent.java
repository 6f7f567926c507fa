// Stand-in for the Umeng analytics SDK (com.mobclick.android.MobclickAgent), which no registry
// serves. It sends nothing anywhere: each call is written to the platform log, tag MobclickAgent.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String event, String label, int count) {
		Log.i(TAG, "onEvent " + event + " " + label + " " + count);
	}
}
