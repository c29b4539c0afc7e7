package com.minonix.gunringtoneapp;

import android.content.Context;

/**
 * Screen settings read from resources.
 */
final class ScreenUtils {

	static boolean isColumnAdjustmentEnabled(final Context context) {
		
		return(context.getResources().getBoolean(R.bool.column_adjustment_enabled));
	}
	
	/**
	 * The reference screen width, in pixels for this display.
	 */
	static int getReferenceWidth(final Context context) {
		
		return(context.getResources().getDimensionPixelSize(R.dimen.reference_width));
	}
}
