package com.VelleVio.signs;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

/**
 * Lists the videos of the app's YouTube channel.
 */
public class YouTube329731 extends YouTubeActivityBase {

	private FeedCursorAdapter feedAdapter;

	/* (non-Javadoc)
	 * @see com.VelleVio.signs.YouTubeActivityBase#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class looks up the list and the content layout in its onCreate.
		setContentView(R.layout.youtube329731);
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see com.VelleVio.signs.YouTubeActivityBase#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.webview_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onFeedStarted() {
		// The service's FEED_STARTING broadcast shows the progress.
	}

	@Override
	protected void onFeedStopped() {
	}

	@Override
	protected void setFeedAdapter(FeedCursorAdapter adapter) {
		feedAdapter = adapter;
		getListView().setAdapter(adapter);
	}

	@Override
	protected FeedCursorAdapter getFeedAdapter() {
		return feedAdapter;
	}

	@Override
	protected boolean shouldShowContent() {
		return true;
	}

	@Override
	protected ListView getListView() {
		return (ListView) findViewById(R.id.list);
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.YouTube329731_feed_url);
	}

	@Override
	protected int getAdapterFlags() {
		return 0;
	}
}
