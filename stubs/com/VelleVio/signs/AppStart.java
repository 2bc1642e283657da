/*
 * Stand-in for the device's launcher, run under Robolectric (the app's host
 * here) as the README's start command: it opens each launcher screen of the
 * manifest, with the feed server stand-in answering for YouTube, runs the
 * services that a screen starts, and prints what each screen shows.
 */
package com.VelleVio.signs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the app's launcher screens (stand-in for the device's launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpServer server = FeedServer.start(new File("stubs/videos.txt"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
			runStartedServices();
			System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
			if (activity instanceof Website329731) {
				System.out.println("page loaded: " + shadowOf(((Website329731) activity).webView).getLastLoadedUrl());
			} else {
				ListAdapter videos = ((ListView) activity.findViewById(R.id.list)).getAdapter();
				for (int i = 0; i < videos.getCount(); i++) {
					Cursor video = (Cursor) videos.getItem(i);
					System.out.println("video: " + video.getString(video.getColumnIndexOrThrow("title"))
						+ " (" + video.getString(video.getColumnIndexOrThrow("video_id")) + ")");
				}
			}
		}
		server.stop(0);
	}

	/**
	 * Does the host's part for the services that the app started: runs each
	 * one's work, then delivers what it broadcast.
	 */
	static void runStartedServices() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(YouTubeService.class, started).create().get().onHandleIntent(started);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
