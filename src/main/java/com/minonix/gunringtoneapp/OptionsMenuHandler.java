package com.minonix.gunringtoneapp;

import android.app.Activity;
import android.view.MenuItem;

final class OptionsMenuHandler {

	/**
	 * Handles Up by finishing the activity. Returns false for every other item.
	 */
	static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
		
		if(item.getItemId() == android.R.id.home) {
			
			activity.finish();
			
			return(true);
		}
		
		return(false);
	}
}
