package com.VelleVio.signs;

import android.net.Uri;

/**
 * The URIs of FeedProvider: a table's URI, or with a row id appended, one row.
 */
public final class FeedContract {

	public static final String AUTHORITY = "com.VelleVio.signs.feeds";

	private FeedContract() {
	}

	/** Channels: _id, title, link (unique), last_update. */
	public static final class FeedsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
	}

	/** Videos: _id, channel_id, title, video_id, description, pubdate, thumb. */
	public static final class ItemsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	}
}
