package com.minonix.gunringtoneapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad network, which can't be had here: it shows no ad and hides the
 * ad slot, so the screens run without one.
 */
final class ContentAds {

	static void loadContentAd(final Activity activity, final LinearLayout layout) {
		
		if(layout != null)
			
			layout.setVisibility(View.GONE);
	}
	
	static void update() {
	}
}
