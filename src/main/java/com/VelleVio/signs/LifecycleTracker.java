/*
 * Stand-in for the ad network's and the analytics service's lifecycle hooks,
 * which are not rebuilt: each hook logs its event, and a placement other than
 * NONE adds a placeholder banner (AdLayout) to the screen's content layout.
 */
package com.VelleVio.signs;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks of the ad network and the analytics service (stand-in).
 */
public final class LifecycleTracker {

	private static final String TAG = "LifecycleTracker";

	private LifecycleTracker() {
	}

	/**
	 * Places the default banner in the layout.
	 */
	public static void onCreate(Activity activity, LinearLayout layout) {
		onCreateWithPlacement(activity, layout, AdLayout.AdPlacement.BOTTOM);
	}

	/**
	 * Places a banner in the layout unless the placement is NONE.
	 */
	public static void onCreateWithPlacement(Activity activity, LinearLayout layout, AdLayout.AdPlacement placement) {
		log("onCreate " + placement, activity);
		if (placement != AdLayout.AdPlacement.NONE) {
			layout.addView(new AdLayout(activity));
		}
	}

	public static void onStart(Activity activity) {
		log("onStart", activity);
	}

	public static void onStop(Activity activity) {
		log("onStop", activity);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity);
	}

	public static void onPause(Activity activity) {
		log("onPause", activity);
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy", activity);
	}

	public static void onBackPressed(Activity activity) {
		log("onBackPressed", activity);
	}

	private static void log(String event, Activity activity) {
		Log.d(TAG, event + ": " + activity.getClass().getSimpleName());
	}
}
