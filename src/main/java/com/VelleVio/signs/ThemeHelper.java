package com.VelleVio.signs;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Themes shared by the screens: a theme is an index into the colour arrays
 * of res/values, saved as a preference.
 */
public final class ThemeHelper {

	/** The preference that holds the chosen theme. */
	static final String THEME_PREFERENCE = "theme";

	private ThemeHelper() {
	}

	/**
	 * Returns the saved theme, the first one by default.
	 */
	public static int getThemeId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(THEME_PREFERENCE, 0);
	}

	/**
	 * Colours the action bar and the window of the activity with the theme.
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		applyActionBarTheme(actionBar, themeId);
		activity.getWindow().setBackgroundDrawable(
			new ColorDrawable(getColor(activity, R.array.theme_window_colors, themeId)));
	}

	/**
	 * Colours the action bar with the theme.
	 */
	public static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		actionBar.setBackgroundDrawable(
			new ColorDrawable(getColor(actionBar.getThemedContext(), R.array.theme_bar_colors, themeId)));
	}

	private static int getColor(Context context, int arrayId, int themeId) {
		TypedArray colors = context.getResources().obtainTypedArray(arrayId);
		int color = colors.getColor(themeId, 0);
		colors.recycle();
		return color;
	}

	/**
	 * Sets the home-as-up and title display options of the action bar.
	 */
	public static void setUpActionBar(ActionBar actionBar, boolean showHomeAsUp, boolean showTitle) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/**
	 * Adds the shared "Theme" item to a menu.
	 */
	public static void inflateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.theme_menu, menu);
	}

	/**
	 * Opens the theme chooser (dialog 0) for the "Theme" item.
	 * 
	 * @return true when the item was the "Theme" item
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() != R.id.theme) {
			return false;
		}
		activity.showDialog(0);
		return true;
	}

	/**
	 * Looks up the app's bool resources by name.
	 */
	public static class ResourceLookup {

		/**
		 * Returns the bool resource of that name, false when there is none.
		 */
		public boolean lookup(Context context, String name) {
			int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
			return id != 0 && context.getResources().getBoolean(id);
		}
	}
}
