/*
 * Binds each row of an items cursor to a feed_item view, filling the title, date and description
 * from the columns of the same names (the date from pubdate). A tap builds the video's watch URL
 * from its video_id and tries the YouTube app through UrlUtils.handle. When that fails, it hands
 * the URL to UrlUtils.openExternally.
 */
package com.VelleVio.signs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows a feed's videos, each with its title, date and description, and opens
 * a tapped video in the YouTube app, else in another app.
 */
public class FeedCursorAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Registers itself as the list's click listener, so taps work as soon as the adapter is built.
	 */
	public FeedCursorAdapter(Context context, Cursor cursor, ListView listView, int flags) {
		super(context, cursor, flags);
		listView.setOnItemClickListener(this);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.feed_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		setText(view, R.id.title, cursor, "title");
		setText(view, R.id.date, cursor, "pubdate");
		setText(view, R.id.description, cursor, "description");
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
	 */
	private static void setText(View view, int id, Cursor cursor, String column) {
		((TextView) view.findViewById(id)).setText(cursor.getString(cursor.getColumnIndexOrThrow(column)));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) getItem(position);
		String url = "https://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
		if (!UrlUtils.handle((Activity) mContext, url)) {
			UrlUtils.openExternally(mContext, url);
		}
	}
}
