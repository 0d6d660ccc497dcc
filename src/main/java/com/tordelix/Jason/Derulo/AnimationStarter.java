/*
 * Runnable that starts a stored animation on a view at a later time, holding the view only weakly
 * so a pending run does not keep it alive.
 */
package com.tordelix.Jason.Derulo;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Helper class for starting animation later.
 *
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;

    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        if (view != null && animation != null) {
            // A GONE view is skipped, but an INVISIBLE one still gets the animation.
            if (view.getVisibility() == View.GONE) return;

            view.startAnimation(animation);
        }
    }
}
