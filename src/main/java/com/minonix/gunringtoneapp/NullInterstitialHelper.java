/*
 * Interstitial helper stub: each check returns false, the ad type is none, and reset does nothing;
 * unlike the appbrain helper it leaves getName to the base class.
 */
package com.minonix.gunringtoneapp;

import android.app.Activity;

/**
 * Empty implementation that never loads or shows an interstitial.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isBlocked() {
        return false;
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

    /**
     * Nothing to clear, since this helper never holds a loaded ad.
     */
    @Override
    protected void reset() {
    }
}
