/*
 * Helpers that start an animation on a view, either an alpha fade or any Animation or animation
 * resource, and can forward its callbacks to a Listener. Every path ends in setListener followed
 * by startAnimation on the view. The short fade overloads supply a 400 ms duration, keep the final
 * alpha after the end and pass no listener.
 */
package com.valretro.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimUtil {

    public static void fadeIn(View view, int duration, boolean fillAfter, Listener listener) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration);
        // With fillAfter true the view keeps the end alpha once the animation stops; its
        // visibility is not changed here.
        anim.setFillAfter(fillAfter);
        setListener(anim, listener);
        view.startAnimation(anim);
    }

    public static void fadeIn(View view, int duration, Listener listener) {
        fadeIn(view, duration, true, listener);
    }

    public static void fadeIn(View view) {
        fadeIn(view, 400, null);
    }

    public static void fadeOut(View view, int duration, boolean fillAfter, Listener listener) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        setListener(anim, listener);
        view.startAnimation(anim);
    }

    public static void fadeOut(View view, int duration, Listener listener) {
        fadeOut(view, duration, true, listener);
    }

    public static void fadeOut(View view) {
        fadeOut(view, 400, null);
    }

    public static void anim(View view, int anim, Listener listener) {
        // The resource is loaded with the view's own context.
        anim(view, AnimationUtils.loadAnimation(view.getContext(), anim), listener);
    }

    public static void anim(View view, Animation anim, Listener listener) {
        setListener(anim, listener);
        view.startAnimation(anim);
    }

    private static void setListener(Animation anim, final Listener listener) {
        // With a null listener no AnimationListener is set, so any listener already on the
        // Animation stays in place.
        if (listener != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    listener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    listener.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listener.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * Subclasses must implement onAnimationEnd; the start and repeat callbacks do nothing unless
     * overridden.
     */
    public static abstract class Listener {
        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public abstract void onAnimationEnd(Animation animation);
    }

}
