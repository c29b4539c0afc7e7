/*
 * Interstitial helper whose overrides report it as never loaded, never blocked, unable to load or
 * show, with no ad type and an empty reset, so it never presents an interstitial.
 */
package com.minonix.gunringtoneapp;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isBlocked() {
        return false;
    }

    @Override
    public String getName() {
        // Fixed identifier for this helper under the base class's getName.
        return "appbrain";
    }

    @Override
    protected int getAdType() {
        return AdTypes.NONE;
    }

    @Override
    protected boolean canLoad(Activity activity) {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected void reset() {
    }
}
