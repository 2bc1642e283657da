package com.VelleVio.signs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches a channel's Atom feed in the background and stores the videos that
 * are not stored yet. Broadcasts FEED_STARTING before and FEED_PROCESSED
 * after, also when the fetch fails.
 */
public class YouTubeService extends IntentService {

	/** The feed's tags that are stored, in the order of COLUMNS. */
	private static final List<String> TAGS = Arrays.asList("yt:videoId", "title", "published", "media:description");

	/** The items columns that store the TAGS. */
	private static final String[] COLUMNS = { "video_id", "title", "pubdate", "description" };

	public YouTubeService() {
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");

		Intent starting = new Intent("com.VelleVio.signs.intent.action.FEED_STARTING");
		starting.putExtra("URL", url);
		sendBroadcast(starting);

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				storeEntries(connection.getInputStream(), intent.getLongExtra("CHANNEL_ID", -1));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w("YouTubeService", "Fetching " + url + " failed", e);
		} catch (XmlPullParserException e) {
			Log.w("YouTubeService", "Reading " + url + " failed", e);
		}

		Intent processed = new Intent("com.VelleVio.signs.intent.action.FEED_PROCESSED");
		processed.putExtra("URL", url);
		processed.putExtra("STARTING", false);
		sendBroadcast(processed);
	}

	/**
	 * Reads the feed's entries and inserts each one; the provider keeps a
	 * channel's stored videos and skips them.
	 */
	private void storeEntries(InputStream in, long channelId) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// Names are matched with their prefixes, as the feed writes them.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);

		ContentValues item = null;
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
				if (tag.equals("entry")) {
					item = new ContentValues();
					item.put("channel_id", channelId);
				} else if (item != null && tag.equals("media:thumbnail")) {
					item.put("thumb", parser.getAttributeValue(null, "url"));
				}
			} else if (event == XmlPullParser.TEXT && item != null && TAGS.contains(tag)) {
				item.put(COLUMNS[TAGS.indexOf(tag)], parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				if (parser.getName().equals("entry")) {
					getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, item);
					item = null;
				}
				tag = null;
			}
		}
	}
}
