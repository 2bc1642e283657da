/*
 * Stand-in for the analytics service's session start, which is not rebuilt:
 * it logs the event.
 */
package com.VelleVio.signs;

import android.app.Activity;
import android.util.Log;

/**
 * Session hook of the analytics service (stand-in).
 */
public final class SessionManager {

	private SessionManager() {
	}

	public static void onCreate(Activity activity) {
		Log.d("SessionManager", "onCreate: " + activity.getClass().getSimpleName());
	}
}
