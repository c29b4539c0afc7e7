/*
 * Base for dashboard screens. Subclasses decide whether the action bar is hidden and whether a
 * content ad is loaded into contentAdLayout. When the bar is shown, the activity looks up its own
 * position in the list from getActivityClassNames. It always adds a share item to the menu and
 * passes other items to OptionsMenuHandler.
 */
package com.minonix.gunringtoneapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	
	private ImageView bannerImage;
	
	/**
	 * Stays -1 when the action bar is hidden or when no listed class name matches this activity.
	 */
	int activityIndex = -1;

	protected abstract boolean hidesActionBar();

	protected abstract boolean hasContentAd();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(this.hidesActionBar()) {
			
			ActionBar actionBar = this.getSupportActionBar();
		
			if(actionBar != null)
				
				actionBar.hide();
		}
		else if(this.activityIndex == -1) {

			// Each entry is joined with getPackageName() and a dot before it is compared, so
			// entries are names relative to the app package.
			String[] classNames = this.getActivityClassNames();
			final String currentClassName = this.getClass().getName();
			final String packageName = this.getPackageName() + ".";
			
			for(int i = 0, n = classNames.length; i < n; i++) {
				
				if(currentClassName.equals(packageName + classNames[i])) {
					
					this.activityIndex = i;
					
					break;
				}
			}
		}

		if(this.hasContentAd())
			
			ContentAds.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
		
		// Runs whether or not this screen loads a content ad.
		ContentAds.update();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuInflater inflater = this.getMenuInflater();
        
        if(inflater != null)
        	
        	inflater.inflate(R.menu.dashboard_options_menu, menu);
        
        // Added after inflating, with the id that onOptionsItemSelected handles directly.
        MenuItem shareMenu = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        
        if(shareMenu != null) {
        	
        	shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {

			case R.id.share:
				
				this.startActivity(ShareIntents.createShareIntent(this));
				
				return(true);
		}
		
		// OptionsMenuHandler gets the first chance at any other item, and the framework is asked
		// only if it declines.
		return(OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}

	@Override
	public void onResume() {

		super.onResume();
	}
	
	@Override 
	public void onStop() {
		
		super.onStop();
	}
	
	@Override 
	public void onDestroy() {

		super.onDestroy();
		
		// Drops the image and background drawables and the view reference after the activity is
		// destroyed.
		if(this.bannerImage != null) {

			this.bannerImage.setImageDrawable(null);
			this.bannerImage.setBackgroundDrawable(null);

			this.bannerImage = null;
		}
	}
	
	@Override 
	public void onPause() {
		
		super.onPause();
		
	}
}
