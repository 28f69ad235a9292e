/*
 * Shows a view that slides down from the top of a RelativeLayout over a fading mask, and slides it
 * back up to remove it. show inflates the overlay, adds it to the layout and records it with its
 * host in the single static instance. dismiss reads that record, plays the reverse animations and
 * removes the overlay when the slide ends. Only one overlay is tracked at a time, and isShow
 * reports whether one is recorded.
 */
package com.valretro.common.anim;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valretro.common.R;

public class SlideDown {

    /**
     * Pairs the host layout with the inflated overlay, so dismiss knows what to remove and from
     * where.
     */
    private static class Instance {
        private RelativeLayout fromView;
        private View overlayView;
    }

    /**
     * Null when nothing is shown; it is set at the end of show and cleared when a dismiss
     * animation ends.
     */
    private static Instance instance;

    public static interface OnDismissListener{
        void onDismissed();
    }

    /**
     * 隐藏slideDown
     */
    public static void dismiss(final OnDismissListener listener){

        // With nothing shown this does nothing, and the listener is not called.
        if(instance!=null){
            // Kept in a final local so the end callback removes this overlay even if show has
            // replaced instance in the meantime; the check below then leaves the newer record in
            // place.
            final Instance dismissed = instance;
            final View _mask = instance.overlayView.findViewById(R.id._mask);
            final View _content = instance.overlayView.findViewById(R.id._content);

            // Slides the content from its place to one parent height above, out through the top
            // edge; the duration is fixed at 300 ms whatever duration show used.
            TranslateAnimation translate = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT,0,
                    Animation.RELATIVE_TO_PARENT,0,
                    Animation.RELATIVE_TO_PARENT,0,
                    Animation.RELATIVE_TO_PARENT,-1);
            translate.setDuration(300);
            // fillAfter holds the content off screen until the overlay is removed, so it does not
            // jump back to its place when the animation ends.
            translate.setFillAfter(true);
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    dismissed.fromView.removeView(dismissed.overlayView);
                    if(instance == dismissed) {
                        instance = null;
                    }

                    if(listener != null){
                        listener.onDismissed();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            _content.startAnimation(translate);

            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(300);
            alpha.setFillAfter(true);
            _mask.startAnimation(alpha);
        }
    }

    /**
     * 显示SlideDown
     * @param content 将要演出的视图
     * @param fromView 源视图 ,一般是activity的rootView
     * @param duration 动画时长
     */
    public static void show(View content,RelativeLayout fromView,long duration){

        LayoutInflater inflater = LayoutInflater.from(fromView.getContext());
        // Inflated with no parent; the MATCH_PARENT size is supplied when it is added to fromView
        // below.
        View view = inflater.inflate(R.layout.common_anim_slidedown, null);

        final View _mask = view.findViewById(R.id._mask);

        LinearLayout _content = view.findViewById(R.id._content);
        _content.addView(content, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        fromView.addView(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts one parent height above its place and ends at its place, so the content drops in
        // from the top.
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,0,
                Animation.RELATIVE_TO_PARENT,0,
                Animation.RELATIVE_TO_PARENT,-1,
                Animation.RELATIVE_TO_PARENT,0);
        translate.setDuration(duration);
        translate.setFillAfter(true);
        _content.startAnimation(translate);

        AlphaAnimation alpha = new AlphaAnimation(0,1);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        _mask.startAnimation(alpha);
        _mask.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event starts a dismiss, with no listener; returning false leaves
                // the touch unconsumed.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    dismiss(null);
                }
                return false;
            }
        });

        // A later show replaces this record.
        Instance newInstance = new Instance();
        newInstance.fromView = fromView;
        newInstance.overlayView = view;
        instance = newInstance;
    }

    public static boolean isShow() {
        return instance!=null;
    }
}
