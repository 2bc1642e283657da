/*
 * Base for activities that list the items of one YouTube feed stored through FeedContract and
 * refreshed by YouTubeService. refreshFeed records the feed row and uses its last_update stamp to
 * decide whether at least five minutes have passed. If so, it registers a YouTubeResponseReceiver,
 * clears the stamp and starts the service. The receivers react to broadcasts whose URL extra
 * matches feedUrl: they turn the spinner on, or they requery the items, hand the new cursor to the
 * adapter and write a fresh stamp. Subclasses supply the feed URL, list view, adapter, flags and
 * the onFeedStarted and onFeedStopped hooks. onPause removes both receivers and stops the service,
 * and onResume registers the start receiver and calls refreshFeed again.
 */
package com.VelleVio.signs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Base activity that lists the items of a YouTube feed and refreshes them
 * through YouTubeService.
 */
public abstract class YouTubeActivityBase extends SherlockActivity {
	
	/** The youTube feedUrl. */
	private String feedUrl = null;

	/**
	 * Non-null while a refresh is in flight; refreshFeed does nothing while it is set, so at most
	 * one refresh runs per activity.
	 */
	private YouTubeResponseReceiver responseReceiver;

	/** The refresh menu item. */
	private MenuItem refreshItem;
	
	/**
	 * Registered in onCreate and onResume, removed in onPause.
	 */
	private YouTubeStartReceiver startReceiver;
	
	/**
	 * Set when showProgress runs before the menu exists; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	
	/** The theme being used. */
	int themeId = -1;

	/**
	 * Items of the current channel; requeryCursor replaces it and the adapter is given the new
	 * one.
	 */
	Cursor siteCursor = null;
	
	/**
	 * Stays -1 until refreshFeed reads the feed row; requeryCursor and the stamp updates key on
	 * it.
	 */
	private long channelId = -1;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// refreshFeed and both receivers read feedUrl, so it must be set before refreshFeed runs.
		feedUrl = getFeedUrl();
		
		// Load the theme preference.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		// Align theme with action bars.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setUpActionBar(actionBar, false, shouldShowContent());
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// Registered before refreshFeed starts the service, so a FEED_STARTING broadcast for this
		// feed can reach it.
		registerStartReceiver();
		
		refreshFeed(false);
		
		// With no feed URL, neither a cursor nor an adapter is created, and refreshFeed does
		// nothing either.
		if (feedUrl != null && !feedUrl.equals("")) {
			requeryCursor();

			setFeedAdapter(new FeedCursorAdapter(this, siteCursor, getListView(), getAdapterFlags()));
		}			

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleTracker.onCreate(this,adLayout);		

		SessionManager.onCreate(this);
	}
	
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}		
	}
	
	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.VelleVio.signs.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}		
	}
	
	public final void refreshFeed(boolean force) {
		
		// Call this to get the id.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = getContentResolver();
			
			ContentValues channelValues = new ContentValues();
			channelValues.put("title", feedUrl);
			channelValues.put("link", feedUrl);
			
			// The title and link are both set to feedUrl; the id of the returned row URI becomes
			// channelId.
			Uri feedUri = cr.insert(FeedContract.FeedsTable.CONTENT_URI, channelValues);

			boolean refresh = false;
			
			String curTime = DateUtils.now();
			Cursor channel = cr.query(feedUri, null, null, null, null);
			// If the row cannot be read, refresh stays false and no service is started.
			if (channel != null && channel.moveToFirst()) {				
				channelId = ContentUris.parseId(feedUri);

				// Defaults to true, so a forced call refreshes no matter what the stamp says.
				refresh = true;
				
				if (!force) {
					int columnIndex = 
							channel.getColumnIndexOrThrow("last_update");    		
					String oldTime = channel.getString(columnIndex);

					// An empty stamp also means refresh. The stamp is cleared below before the
					// service starts, so a refresh that never finished is retried.
					if (oldTime == null || oldTime.equals("")) {
						refresh = true;
					} else {
						// Example: a stored time of 10:00 plus five minutes gives 10:05. At 10:04
						// compareTo returns 1 and nothing is refreshed; at 10:06 it returns -1 and
						// a refresh starts. If the stored time does not parse, refresh stays true;
						// if the current time does not parse, timeCompare stays -1 and a refresh
						// starts.
						Date d = DateUtils.parse(oldTime);
						if (d != null) {
							Calendar c = Calendar.getInstance(); 
							c.setTime(d); 
							c.add(Calendar.MINUTE, 5);
							d = c.getTime();
							Date d2 = DateUtils.parse(curTime);

							int timeCompare = -1;
							if (d != null && d2 != null) {
								timeCompare = d.compareTo(d2);
							}
							refresh = timeCompare < 0;
						}	
					}
				}
				
				channel.close();
			}		
			
			if (refresh) {
				
				// Only automatic refreshes call the hook; a forced refresh from the menu skips it.
				if (!force) {
					onFeedStarted();			
				}
				
				IntentFilter filter = new IntentFilter("com.VelleVio.signs.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				// Registered before the service starts so its FEED_PROCESSED broadcast is not
				// missed.
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);
			
				ContentValues values = new ContentValues();					
				// An empty stamp marks the refresh as unfinished until the response receiver
				// writes the completion time.
				values.put("last_update", "");
				
				String where = "_id=?";
	    		cr.update(FeedContract.FeedsTable.CONTENT_URI, values, where,new String[] { "" + channelId }); 

				Intent intent = new Intent(this,YouTubeService.class);
				intent.putExtra("URL",feedUrl);
				intent.putExtra("CHANNEL_ID", channelId);
				intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(intent);
			} else {
				unregisterResponseReceiver();
			}
		}
	}

	/**
     * Requery the items of the current channel into siteCursor.
     */
	private void requeryCursor(){
    	ContentResolver cr = getContentResolver();

        String[] proj = new String[] {
        	"_id", 
        	"title",
        	"video_id",
        	"description",
        	"pubdate",
        	"thumb"
        };
        
    	// Before refreshFeed finds the row this is "-1", so the query matches channel_id -1.
    	String[] args = new String[] { Long.toString(channelId) };

		// Release the old cursor.
		if (siteCursor != null) {
			// The old cursor is released from activity management and deactivated before it is
			// replaced.
			stopManagingCursor(siteCursor);
			siteCursor.deactivate();
			siteCursor = null;
		}
    	
    	siteCursor = cr.query(FeedContract.ItemsTable.CONTENT_URI,
    		proj,"channel_id = ?", 
    		args, null);

    	startManagingCursor(siteCursor);
    }	

    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the base menu.
		ThemeHelper.inflateMenu(getSupportMenuInflater(), menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// Replays a spinner request made before this menu existed.
		if (progressPending) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Forces a refresh past the five-minute window, but only when no other refresh is already
		// in flight.
		case R.id.refresh:
			// Force a refresh of the feed.			
			refreshFeed(true);
			break;
		default:
			if (!ThemeHelper.onOptionsItemSelected(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					result = false;
				}
			}
			break;
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);
		ThemeHelper.applyActionBarTheme(
			getSupportActionBar(), themeId);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		LifecycleTracker.onStop(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		LifecycleTracker.onResume(this);
		
		// Re-registers the receiver that onPause removed. On first start this follows onCreate's
		// refreshFeed, which is a no-op if that call left a response receiver registered.
		registerStartReceiver();
		
		refreshFeed(false);
	}

	@Override
	public void onBackPressed() {

		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	}	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		LifecycleTracker.onPause(this);
		super.onPause();
		
		// Both receivers are removed and the service is stopped, so a refresh still running is
		// abandoned; its empty stamp makes the next refreshFeed retry it.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		
		hideProgress();
	
		stopService(new Intent(this, YouTubeService.class));
	}

	/**
	 * Turn on the refresh progress.
	 */
	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// Once the spinner is attached, nothing is left to replay.
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	protected abstract void onFeedStarted();
	
	public class YouTubeStartReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String url = intent.getStringExtra("URL");
			
			// Only broadcasts for this activity's feed URL turn the spinner on.
			if (url!=null && url.equals(feedUrl)) {
				showProgress();
			}			
		}
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String url = intent.getStringExtra("URL");
			
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// A FEED_STARTING action turns the spinner on whatever its URL; FEED_PROCESSED
			// broadcasts act only for this feed URL.
			if (intent.getAction().equals("com.VelleVio.signs.intent.action.FEED_STARTING")) {
				showProgress();
			} else if (url!=null && url.equals(feedUrl)) {		
				// STARTING true only turns the spinner on; false means the service is done, so the
				// list is reloaded, the receiver is removed and the stamp is written.
				if (starting) {
					showProgress();					
				} else {
					hideProgress();
					
					requeryCursor();
					
		    		FeedCursorAdapter adapter = getFeedAdapter();	    		
		    		if (adapter != null) {
		    			adapter.changeCursor(siteCursor);
		    			adapter.notifyDataSetChanged();
		    		}		
	    			
					unregisterResponseReceiver();
					
	    			// The stamp comes from DateUtils.now, the same source refreshFeed compares
	    			// against.
	    			String currentTime = DateUtils.now(); 
					
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", currentTime);
					
		    		String where = "_id=?";
		    		
		    		cr.update(FeedContract.FeedsTable.CONTENT_URI, values, where,new String[] { "" + channelId });
				}
			}			
		}
	}	
	
	/**
	 * Turn off the refresh progress.
	 */
	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		// The hook runs on every hideProgress call, including the one in onPause when no refresh
		// is running.
		onFeedStopped();
		
		progressPending = false;
	}

	protected abstract void onFeedStopped();	

	protected abstract void setFeedAdapter(FeedCursorAdapter adapter);

	protected abstract FeedCursorAdapter getFeedAdapter();

	protected abstract boolean shouldShowContent();

	protected abstract ListView getListView();
	
	protected abstract String getFeedUrl();
	
	protected abstract int getAdapterFlags();
	
	public enum ContentAction {
		/** Show embedded YouTube content. */
		SHOW_YOUTUBE_CONTENT,
		/** Open the link in an app. */
		OPEN_LINK_IN_APP,
		/** Open the link in the browser. */
		OPEN_LINK_IN_BROWSER
	}
}
