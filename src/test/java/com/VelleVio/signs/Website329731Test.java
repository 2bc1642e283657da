/*
 * Robolectric tests of the Website329731 screen: which asset page it opens and how its
 * WebViewClient routes tapped links. They also cover download offers, back navigation, refresh and
 * progress, and the theme chooser on both screens. Helpers build the activity with a page extra,
 * read the WebView shadow's last loaded URL, and pull started intents in order; installBrowser
 * also serves YouTube329731Test.
 */
package com.VelleVio.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Website329731Test {

	private static final String ASSETS = "file:///android_asset/Website329731/";

	/**
	 * setup() takes the activity through create, start and resume. A null page makes the extra
	 * read as null, which the screen answers with index.html.
	 */
	private static Website329731 open(String page) {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("com.VelleVio.signs.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(Website329731.class, intent).setup().get();
	}

	private static String loaded(Website329731 activity) {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** Installs an app for https links only, while activities are checked. */
	static void installBrowser() {
		// With activity checking on, startActivity throws ActivityNotFoundException for any intent
		// that no registered activity resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
		https.addCategory(Intent.CATEGORY_DEFAULT);
		https.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		// The filter takes only VIEW intents in the default category with an https URI and no MIME
		// type, so tel:, vnd.youtube: and typed intents still find no app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, https);
	}

	private static Intent nextStarted() {
		// Each call removes the intent it returns, so successive calls walk the started activities
		// in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void opensTheRequestedPageOrTheDefaultOne() {
		assertEquals(ASSETS + "index.html", loaded(open(null)));
		assertEquals(ASSETS + "page2.html", loaded(open("/page2.html")));
		// A page path that climbs out of the asset folder gets the default page, as asserted.
		assertEquals(ASSETS + "index.html", loaded(open("/../secret.html")));
	}

	@Test
	public void routesTappedLinks() {
		Website329731 activity = open(null);
		WebView view = activity.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Activity checking is off here, so every launched intent is recorded whether or not an
		// app exists.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		for (String url : new String[] { "mailto:a@example.com", "geo:1,2", "market://details?id=x" }) {
			assertTrue(client.shouldOverrideUrlLoading(view, url));
			assertEquals(url, nextStarted().getDataString());
		}
		// The short youtu.be form also matches; abc_1 is the captured id, since the id group's \w
		// class includes the underscore.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://youtu.be/abc_1"));
		assertEquals("vnd.youtube:abc_1", nextStarted().getDataString());

		client.shouldOverrideUrlLoading(view, ASSETS + "page2.html");
		assertEquals(ASSETS + "page2.html", loaded(activity));
		// about:blank does not replace the last loaded URL, which stays page2.html.
		client.shouldOverrideUrlLoading(view, "about:blank");
		assertEquals(ASSETS + "page2.html", loaded(activity));

		// No app for the link: the dialer's toast; the video loads in the view.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.youtube.com/watch?v=abc_1"));
		assertEquals("https://www.youtube.com/watch?v=abc_1", loaded(activity));
	}

	@Test
	public void offersDownloadsToAnAppOrElseOpensTheUrl() {
		Website329731 activity = open(null);
		// With no activity checking, the typed offer starts. After installBrowser it finds no app,
		// and the screen falls back to the untyped URL with FLAG_ACTIVITY_NEW_TASK, matching the
		// intent UrlUtils.openExternally builds.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
		Intent offered = nextStarted();
		assertEquals("application/pdf", offered.getType());
		assertEquals("https://example.com/a.pdf", offered.getDataString());

		installBrowser();
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
		Intent opened = nextStarted();
		assertNull(opened.getType());
		assertEquals("https://example.com/a.pdf", opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void backWalksThePageHistory() {
		Website329731 activity = open(null);
		// The host's part: the pages that a WebView has shown.
		shadowOf(activity.webView).pushEntryToHistory(ASSETS + "index.html");
		shadowOf(activity.webView).pushEntryToHistory(ASSETS + "page2.html");
		// onKeyDown returns true when it consumes the key by going back one history entry.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ASSETS + "index.html", activity.webView.getOriginalUrl());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileLoading() {
		Website329731 activity = open(null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		client.onPageStarted(activity.webView, ASSETS + "index.html", null);
		// The progress view exists only between onPageStarted and onPageFinished.
		assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.progress));
		client.onPageFinished(activity.webView, ASSETS + "index.html");
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.progress));
	}

	@Test
	public void themeChoiceRecreatesBothScreensInItsColour() {
		int[] colours = { 0xff2e7d32, 0xffc62828 };
		Class<?>[] screens = { Website329731.class, YouTube329731.class };
		// Theme 1 is tried on Website329731 and theme 2 on YouTube329731, each checked against
		// colours[theme - 1].
		for (int theme = 1; theme <= 2; theme++) {
			ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(screens[theme - 1].asSubclass(Activity.class)).setup();
			Activity before = controller.get();
			shadowOf(before).clickMenuItem(R.id.theme);
			// Clicking item n of the chooser saves n as the theme preference and recreates the
			// activity, so the controller then holds a new instance.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(theme);
			// Idling lets any work the choice posted to the main looper run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(theme, ThemeHelper.getThemeId(before));
			assertTrue(controller.get() != before);
			assertEquals(colours[theme - 1], actionBarColour(controller.get()));
		}
	}

	private static int actionBarColour(Activity activity) {
		// Looks up the framework's action_bar_container view by id and reads its background field
		// by reflection, expecting a ColorDrawable.
		Object container = activity.getWindow().getDecorView().findViewById(
			activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		return ((android.graphics.drawable.ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}
}
