package com.minonix.gunringtoneapp;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a weakly referenced view. The animation is only
 * started if the view still exists and is not gone.
 */
final class AnimationStarter implements Runnable  {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View v, Animation a) {
        // Held weakly so a pending runnable does not keep a detached view alive; once the view is
        // collected, run does nothing.
        this.viewRef = new WeakReference<>(v);
        this.animation = a;
    }

    @Override
    public final void run() {
        View v = this.viewRef.get();
        Animation a = this.animation;
        if (v != null && a != null) {
            // INVISIBLE views still animate; only GONE ones are skipped.
            if (v.getVisibility() == View.GONE) {
                return;
            }

            v.startAnimation(a);
        }
    }
}
