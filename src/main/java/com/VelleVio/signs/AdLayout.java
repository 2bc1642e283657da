/*
 * Stand-in for the ad network's banner, which is not rebuilt: a plain grey
 * placeholder bar with the word "Ad".
 */
package com.VelleVio.signs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Placeholder banner (stand-in).
 */
public class AdLayout extends TextView {

	/** Where a screen shows its banner. */
	public enum AdPlacement {
		/** No banner. */
		NONE,
		/** A banner below the content. */
		BOTTOM
	}

	public AdLayout(Context context) {
		super(context);
		setText(R.string.ad_placeholder);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
