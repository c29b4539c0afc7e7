package com.minonix.gunringtoneapp;

import android.app.Activity;

/**
 * Base of the interstitial helpers. Loading and showing go through the subclass's checks.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isLoaded();

    protected abstract boolean isBlocked();

    protected abstract int getAdType();

    protected abstract boolean canLoad(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract void reset();

    public String getName() {
        return "null";
    }

    /**
     * Returns whether a load was started.
     */
    public final boolean loadInterstitial(Activity activity) {
        return !isBlocked() && !isLoaded() && canLoad(activity);
    }

    /**
     * Returns whether the loaded interstitial was shown; showing uses it up.
     */
    public final boolean showInterstitial(Activity activity) {
        if (isBlocked() || !isLoaded() || !canShow(activity)) {
            return false;
        }
        reset();
        return true;
    }
}
