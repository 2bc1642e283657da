package com.VelleVio.signs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Makes the dialogs that the screens share.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/**
	 * Creates the theme chooser: a choice saves the theme and re-creates the
	 * activity, whose onCreate then loads and applies it.
	 */
	public static Dialog createDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.theme)
			.setSingleChoiceItems(R.array.theme_names, ThemeHelper.getThemeId(activity),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putInt(ThemeHelper.THEME_PREFERENCE, which).commit();
						activity.removeDialog(0);
						activity.recreate();
					}
				})
			.create();
	}
}
