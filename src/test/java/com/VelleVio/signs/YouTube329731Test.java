/*
 * Robolectric tests of the YouTube329731 screen against a local HTTP server that is started over a
 * temporary data file before each test and stopped after it. feed() rewrites that file, one
 * tab-separated line per video. The tests open the screen, call AppStart.runStartedServices, then
 * check the list, the provider's feeds row, the progress view and the service intents.
 */
package com.VelleVio.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YouTube329731Test {

	/**
	 * First column of each data line; the other channel's lines use UCother, the channel_id in
	 * OtherChannel's feed URL.
	 */
	private static final String CHANNEL = "UC0000000000000000329731";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;

	private HttpServer server;

	@Before
	public void startFeedServer() throws IOException {
		data = folder.newFile();
		feed("v1", "v2");
		// Every test starts with v1 and v2 in the data. The @After stop uses a zero delay, so the
		// server closes without waiting.
		server = FeedServer.start(data);
	}

	@After
	public void stopFeedServer() {
		server.stop(0);
	}

	/** Writes the stand-in's data: the app's channel with these videos. */
	private void feed(String... videoIds) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String id : videoIds) {
			lines.append(CHANNEL + "\t" + id + "\t2026-12-01T10:00:00+00:00\tVideo " + id + "\tAbout " + id + "\n");
		}
		// Files.write without options replaces the file, so each call drops the lines written
		// before.
		Files.write(data.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static YouTube329731 open() {
		return Robolectric.buildActivity(YouTube329731.class).setup().get();
	}

	private static ListView list(YouTube329731 activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	private static Cursor channel() {
		Cursor channel = RuntimeEnvironment.getApplication().getContentResolver().query(
			FeedContract.FeedsTable.CONTENT_URI, null, null, null, null);
		// The tests that call this store one channel, so the first row is that channel.
		channel.moveToFirst();
		return channel;
	}

	private static void setLastUpdate(String time) {
		ContentValues values = new ContentValues();
		values.put("last_update", time);
		// A null selection updates every feeds row.
		RuntimeEnvironment.getApplication().getContentResolver().update(
			FeedContract.FeedsTable.CONTENT_URI, values, null, null);
	}

	private static Intent nextService() {
		// Peeking leaves the intent queued, unlike getNextStartedService.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
	}

	@Test
	public void firstOpenStoresTheChannelAndListsItsVideos() {
		YouTube329731 activity = open();
		Cursor channel = channel();
		assertEquals(1, channel.getCount());
		assertEquals(activity.getString(R.string.YouTube329731_feed_url), channel.getString(channel.getColumnIndexOrThrow("link")));
		// Column 0 is _id, the first column of the feeds table, and the started service must carry
		// that id as CHANNEL_ID.
		assertEquals(channel.getLong(0), nextService().getLongExtra("CHANNEL_ID", -1));

		AppStart.runStartedServices();
		assertEquals(2, list(activity).getCount());
		Cursor video = (Cursor) list(activity).getItemAtPosition(1);
		assertEquals("Video v2", video.getString(video.getColumnIndexOrThrow("title")));
		assertEquals("About v2", video.getString(video.getColumnIndexOrThrow("description")));
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.progress));
		// last_update must parse in the yyyy-MM-dd HH:mm:ss form that DateUtils uses.
		assertNotNull(DateUtils.parse(channel().getString(channel.getColumnIndexOrThrow("last_update"))));
	}

	@Test
	public void refreshesOnOpenOnlyWhenTheLastUpdateIsOverFiveMinutesOldOrEmpty() {
		open();
		AppStart.runStartedServices();
		open();
		// Reopening right after a fetch starts no service.
		assertNull(nextService());

		setLastUpdate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
			new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
		open();
		// This removes the queued intent, so the peek after the empty update sees only the new
		// one.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		setLastUpdate("");
		open();
		assertNotNull(nextService());
	}

	@Test
	public void refreshFetchesNewVideosAndKeepsTheStoredOnes() throws IOException {
		YouTube329731 activity = open();
		AppStart.runStartedServices();
		// The data now holds only v3. Refresh adds it while v1 and v2 stay stored, giving 3.
		feed("v3");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppStart.runStartedServices();
		assertEquals(3, list(activity).getCount());
	}

	@Test
	public void failedFetchEndsTheRefreshAndKeepsTheList() throws IOException {
		YouTube329731 activity = open();
		AppStart.runStartedServices();

		// Only a line for another channel remains; the list keeps its 2 rows and the progress view
		// is gone after processing.
		Files.write(data.toPath(), "UCother\tx1\t2026-12-01T10:00:00+00:00\tX\tX\n".getBytes(StandardCharsets.UTF_8));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppStart.runStartedServices();
		assertEquals(2, list(activity).getCount());
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.progress));

		// With the server stopped the fetch fails, yet FEED_PROCESSED is still broadcast, so the
		// progress view still goes away.
		server.stop(0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppStart.runStartedServices();
		assertEquals(2, list(activity).getCount());
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.progress));
	}

	/** A screen of this base for another channel. */
	public static class OtherChannel extends YouTube329731 {
		@Override
		protected String getFeedUrl() {
			return "http://www.youtube.com/feeds/videos.xml?channel_id=UCother";
		}
	}

	@Test
	public void anotherChannelsScreenLeavesThisScreensChannel() throws IOException {
		ActivityController<YouTube329731> first = Robolectric.buildActivity(YouTube329731.class).setup();
		AppStart.runStartedServices();
		first.pause().stop();
		// APPEND keeps the v1 and v2 lines and adds one video for UCother.
		Files.write(data.toPath(), "UCother\to1\t2026-12-01T10:00:00+00:00\tVideo o1\tAbout o1\n".getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.APPEND);
		// The other screen stores its own feeds row, since its link differs from the first
		// screen's.
		ActivityController<OtherChannel> second = Robolectric.buildActivity(OtherChannel.class).setup();
		AppStart.runStartedServices();
		second.pause().stop().destroy();

		first.restart().resume();
		shadowOf(first.get()).clickMenuItem(R.id.refresh);
		AppStart.runStartedServices();
		// The first screen still lists only its own two videos, with v1 first.
		assertEquals(2, list(first.get()).getCount());
		Cursor video = (Cursor) list(first.get()).getItemAtPosition(0);
		assertEquals("Video v1", video.getString(video.getColumnIndexOrThrow("title")));
	}

	@Test
	public void tappedVideoOpensInTheYouTubeAppElseInAnotherApp() {
		YouTube329731 activity = open();
		AppStart.runStartedServices();
		list(activity).performItemClick(null, 0, 0);
		// Without activity checking, the YouTube app intent counts as started.
		assertEquals("vnd.youtube:v1", shadowOf(activity).getNextStartedActivity().getDataString());

		Website329731Test.installBrowser();
		// After installBrowser the vnd.youtube intent finds no app, so the watch URL goes to the
		// https browser.
		list(activity).performItemClick(null, 0, 0);
		assertEquals("https://www.youtube.com/watch?v=v1",
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
