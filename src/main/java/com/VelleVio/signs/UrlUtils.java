package com.VelleVio.signs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands links to other apps: YouTube videos to the YouTube app, the rest to
 * the app that views them.
 */
public final class UrlUtils {

	/** A YouTube video link; group 1 is the video id. */
	private static final Pattern VIDEO = Pattern.compile(
		"^https?://(?:(?:www\\.|m\\.)?youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]+).*");

	private UrlUtils() {
	}

	/**
	 * Returns true for a YouTube video link.
	 */
	public static boolean canHandle(String url) {
		return VIDEO.matcher(url).matches();
	}

	/**
	 * Opens the video of a YouTube link in the YouTube app.
	 * 
	 * @return false when the link is no video link or no app takes it
	 */
	public static boolean handle(Activity activity, String url) {
		Matcher matcher = VIDEO.matcher(url);
		if (!matcher.matches()) {
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + matcher.group(1))));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the URL to another app.
	 * 
	 * @throws ActivityNotFoundException when no app takes it
	 */
	public static void openExternally(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
