/*
 * Keeps the feeds and items tables in feeds.db behind a content provider, taking the table name
 * from the URI's path. Queries read the first path segment as the table and narrow to one row when
 * an id follows. Inserts, updates and deletes read the last segment. Inserts ignore unique-key
 * conflicts, and a repeated channel link resolves to its existing row.
 */
package com.VelleVio.signs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores channels and their videos in SQLite. A row that repeats a unique key
 * (a channel's link, a channel's video) is not stored again; for a channel the
 * URI of the stored row is returned.
 */
public class FeedProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
					+ "link TEXT UNIQUE, last_update TEXT)");
				// Uniqueness is per channel, so the same video id can be stored once for each
				// channel.
				db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
					+ "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, "
					+ "UNIQUE (channel_id, video_id))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For a row URI such as .../feeds/3, the caller's selection is replaced by _id=3.
		if (uri.getPathSegments().size() > 1) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection,
			selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = uri.getLastPathSegment();
		// CONFLICT_IGNORE yields -1 instead of throwing when a unique key repeats.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		// Only channel rows carry link, so a repeated channel returns its stored row's URI while a
		// repeated video returns null.
		if (id == -1 && values.containsKey("link")) {
			Cursor feed = db.query(table, new String[] { "_id" }, "link=?",
				new String[] { values.getAsString("link") }, null, null, null);
			if (feed.moveToFirst()) {
				id = feed.getLong(0);
			}
			feed.close();
		}
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
