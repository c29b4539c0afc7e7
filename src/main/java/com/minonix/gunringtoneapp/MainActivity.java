/*
 * The dashboard screen with its action bar shown and a content ad slot.
 */
package com.minonix.gunringtoneapp;

/**
 * The launcher dashboard.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean hidesActionBar() {
		
		return(false);
	}

	@Override
	protected boolean hasContentAd() {
		
		return(true);
	}
}
