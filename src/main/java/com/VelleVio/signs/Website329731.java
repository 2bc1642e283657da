/*
 * Shows either a page bundled in the app's assets or a default URL from a string resource inside
 * one WebView, and decides where each clicked link opens. onCreate sets up the WebView with two
 * inner clients. UrlHandlingWebViewClient sets the shared loading flag and switches the refresh
 * spinner through showProgress and hideProgress. WebChromeEventClient answers storage-quota and
 * geolocation prompts. The refresh menu item exists only after onCreateOptionsMenu, so the loading
 * flag lets a load that began earlier still show its spinner once the menu is built. The pause and
 * resume callbacks pause the WebView, resume it and start or stop cookie syncing around it.
 */
package com.VelleVio.signs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Website329731 extends SherlockActivity {

    /**
     * Shared by every instance of the activity; onCreate uses it only to resolve the "list"
     * resource passed to the action bar setup.
     */
    private static ThemeHelper.ResourceLookup resourceLookup = new ThemeHelper.ResourceLookup();

	/** The webView. */
	WebView webView;
	
	/** The theme being used. */
	int themeId = -1;

	/** The refresh menu item. */
	private MenuItem refreshItem;

	private int savedPosition = -1;

	/** Indicates whether to load specific browser pages or open all links externally. */
	private boolean openLinksExternally = false;
	
	/** Indicates is the page is loading. */
	private boolean loading = false;
	
	/** Indicates whether geolocation is enabled. */
	private boolean geolocationEnabled = false;
	
	/** Indicates whether zoom is enabled. */
	private boolean zoomEnabled = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls below, which look up the WebView
		// and the content layout in it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website329731);
		
		// Load the theme preference.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		// Align theme with action bars.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setUpActionBar(actionBar, false, resourceLookup.lookup(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// Initialize the CookieSyncManager
		CookieSyncManager.createInstance(this);

		// Initialize the webView.
		webView = ((WebView)findViewById(R.id.webView1));
        
		// The chrome client is attached before any page is loaded, so quota and geolocation
		// prompts from the first page are already answered.
		webView.setWebChromeClient(new WebChromeEventClient());
		
		// The WebView setting is turned on only when the flag is set; the chrome client checks the
		// same flag before it grants a prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlHandlingWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
        // Puts the WebView databases in the app's own data folder, e.g. /data/data/<package
        // name>/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        
        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
		// A single flag drives all four zoom and viewport settings, so they are on or off
		// together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // Downloads go to another app as a VIEW intent with the reported MIME type; if no app
        // takes that type, UrlUtils.openExternally gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setDataAndType(Uri.parse(url), mimetype);
            	try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					UrlUtils.openExternally(webView.getContext(), url);					
				}
            }
        });
        
		// getStringExtra returns null when the extra is absent, and the check below treats null
		// the same as the empty start value.
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.VelleVio.signs.NAVIGATION_PAGE");
		}
		
        String fullUrl = null;
        if (url != null && !url.equals("")) {
            fullUrl = "file:///android_asset/Website329731" + url;
            // A path that fails the check is dropped, and the saved state or the default page is
            // shown instead.
            if (!staysInAssetFolder(fullUrl)) {
                fullUrl = null;
            }
        }

        // Precedence: an explicit page from the intent, then the state saved by
        // onSaveInstanceState, then the default page from resources.
        if (fullUrl != null) {
            webView.loadUrl(fullUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
        } else {
        	String defaultUrl = getString(R.string.Website329731_webview_content);
        	webView.loadUrl(defaultUrl);
        }

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleTracker.onCreateWithPlacement(this,layout, AdLayout.AdPlacement.NONE);

		SessionManager.onCreate(this);
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saved WebView state is what onCreate restores when no page extra is given.
		webView.saveState(outState);		
	}

	/**
	 * Checks that an asset URL has no parent-folder segments.
	 */
	private static boolean staysInAssetFolder(String assetUrl) {
		for (String segment : Uri.parse(assetUrl).getPathSegments()) {
			if (segment.equals("..") || segment.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}
    
    /**
	 * Turn on the refresh progress.
	 */
	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Turn off the refresh progress.
	 */
	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}    

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean skipSuperMethod = false;

        // Back first walks the WebView history; only when there is no page to go back to does the
        // activity see the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            skipSuperMethod = true;
        }

        if (!skipSuperMethod) {
            return super.onKeyDown(keyCode, event);
        }

        // Reached only after goBack, so the value is true and the key event counts as consumed.
        return skipSuperMethod;
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);
		// The action bar theme is reapplied on every start, not only at creation.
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
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		// Dialog id 0 is built by DialogFactory; any other id falls through to the platform
		// default.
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
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		ThemeHelper.inflateMenu(inflater, menu);
		// The spinner can only attach once this item exists, so a load already in progress is
		// shown here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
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
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			// Other items go to ThemeHelper first, then to the superclass; the result is false
			// only if both decline.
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
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		LifecycleTracker.onPause(this);
		super.onPause();

		// Called by reflection so that a platform WebView without a public onPause is skipped
		// instead of failing.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		LifecycleTracker.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		LifecycleTracker.onResume(this);
	}

	@Override
	public void onBackPressed() {

		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Invoke a WebView method on webView instance by reflection, ignoring
	 * failures when the method is not available.
	 * 
	 * @param methodName
	 *            - name of the WebView method to invoke
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod with no parameter types finds only a public no-argument method; the
				// three reflection failures below are ignored.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Fail silently
			} catch (IllegalAccessException e) {
				// Fail silently
			} catch (InvocationTargetException e) {
				// Fail silently
			}
		}
	}

	/**
	 * Web client that decides how the loaded links are opened.
	 */
	private final class UrlHandlingWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL this client loaded or handed to another app; an about:blank
		 * navigation reloads it.
		 */
		String lastUrl = "";
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// onCreateOptionsMenu reads this flag to show the spinner if the menu is built while a
			// page is still loading.
			loading = true;
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			hideProgress();
			
			// Sync changes in cookies.
			CookieSyncManager.getInstance().sync();			
		}

		/**
		 * Resource loads, request interception and load errors keep the default WebViewClient
		 * behaviour.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view,url);
		}
		 
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean handled = false;
			
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				
				String protocol = null;
				if (uri != null) {
					protocol = uri.getScheme();
				}
				
				// UrlUtils gets the first chance; if it both accepts and handles the URL, nothing
				// else runs.
				if (UrlUtils.canHandle(url) && UrlUtils.handle(Website329731.this, url)) {
					return true;
				}
				
				if (protocol != null) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call. On failure a toast is shown and true is still returned, so the
					// WebView does not try to load the tel: URL.
					if (protocol.equals("tel")) {
						//then send intent with action dial
						Intent myIntent;
						try {
							myIntent = new Intent(
								Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(myIntent);
							
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market")) {
						try {
							Intent myIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(myIntent);
							
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							
							lastUrl = url;
							return true;
						}
					} else if (protocol.equals("vnd.youtube")) {
						//then send intent with action view
						Intent myIntent;
						try {
							myIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(myIntent);
							
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							
							lastUrl = url;
							return true;
						}
					}
				}
			}
			
			// In external mode, non-asset URLs go to other apps and asset URLs stay here; any
			// failure falls back to loading in this WebView.
			if (openLinksExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							UrlUtils.openExternally(view.getContext(), url);
							
							lastUrl = url;
							handled = true;
						} catch (ActivityNotFoundException e) {
							// No app to open it. Load the URL in the UI.
							view.loadUrl(url);
							
							lastUrl = url;
							handled = true;
						}						
					} else {
						// Asset URL. Load in the UI.
						view.loadUrl(url);
						
						lastUrl = url;
						handled = true;		
					}
				} catch (Exception e) {
					// Error. Load the URL in the UI.
					view.loadUrl(url);
					
					lastUrl = url;
					handled = true;
				}	
			} else {
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
					
					handled = true;
				}
			}
			
			return handled;
	    }
	}

	/**
	 * Chrome event handler class to handle events that aren't supported by the
	 * base implementation.
	 */
	private final class WebChromeEventClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(
			String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 1 MB gives a 2 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// When the flag is set, the origin gets permission for this request without it being
			// retained; otherwise the callback is never invoked.
			if (geolocationEnabled) {
				callback.invoke(origin, true, false);
			}
		}
	}
}
