package com.valretro.common.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.valretro.common.util.ScreenUtil;

/**
 * Animates a view between full screen and the rectangle in ScaleScreenData. Scale and fade share
 * one duration and run together in an AnimationSet.
 */
public class Scale {

    /**
     * x, y, width and height use the same pixel units as ScreenUtil.getScreenSize. Duration is in
     * milliseconds.
     */
    public static class ScaleScreenData{
        public int duration = 300;
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /**
     * 放大view到屏幕
     * @param context
     * @param data
     * @param view
     * @param l
     */
    public static void scaleToScreen(Context context,ScaleScreenData data , View view,Animation.AnimationListener l){

        float fromX,fromY,fromWidth,fromHeight;
        fromX = data.x;
        fromY = data.y;
        fromWidth = data.width;
        fromHeight = data.height;

        int[] logicalSize = ScreenUtil.getScreenSize(context);
        int logicalWidth = logicalSize[0];
        int logicalHeight = logicalSize[1];

        // The start scale is the fraction of the screen the rectangle covers. A 270-wide rectangle
        // on a 1080-wide screen gives 0.25.
        float scale_x = fromWidth/ logicalWidth;
        float scale_y = fromHeight / logicalHeight;

        // RELATIVE_TO_PARENT takes fractions of the parent, which is treated as screen-sized. The
        // pivot is the point that the scale keeps in place, so it sits at x/(screen-width) to put
        // the scaled view's left edge on x. With x=100 and width=200 on a 1000 screen, the pivot
        // is 0.125. A rectangle as wide as the screen needs no pivot.
        float pivotx = logicalWidth > fromWidth ? fromX / (logicalWidth - fromWidth) : 0;
        float pivoty = logicalHeight > fromHeight ? fromY / (logicalHeight - fromHeight) : 0;

        ScaleAnimation scale  = new ScaleAnimation(
                scale_x,1.0f,scale_y,1.0f,
                Animation.RELATIVE_TO_PARENT,pivotx,Animation.RELATIVE_TO_PARENT,pivoty);
        scale.setDuration(data.duration);
        // The listener sits only on the scale. The alpha has the same duration, so the scale
        // ending marks the end of the whole set.
        scale.setAnimationListener(l);

        AlphaAnimation alpha = new AlphaAnimation(0f,1f);
        alpha.setDuration(data.duration);

        AnimationSet set = new AnimationSet(context,null);
        set.addAnimation(scale);
        set.addAnimation(alpha);

        view.startAnimation(set);
    }

    /**
     * 从屏幕缩小到指定区域
     * @param context
     * @param data
     * @param view
     * @param l
     */
    public static void scaleFromScreen(Context context,ScaleScreenData data , View view,Animation.AnimationListener l){

        float toX,toY,toWidth,toHeight;
        toX = data.x;
        toY = data.y;
        toWidth = data.width;
        toHeight = data.height;

        int[] logicalSize = ScreenUtil.getScreenSize(context);
        int logicalWidth = logicalSize[0];
        int logicalHeight = logicalSize[1];

        float scale_x = toWidth/ logicalWidth;
        float scale_y = toHeight / logicalHeight;

        float pivotx = logicalWidth > toWidth ? toX / (logicalWidth - toWidth) : 0;
        float pivoty = logicalHeight > toHeight ? toY / (logicalHeight - toHeight) : 0;

        // This is the reverse of scaleToScreen. Without fillAfter, the view returns to full size
        // once the animation ends.
        ScaleAnimation scale  = new ScaleAnimation(
                1.0f,scale_x,1.0f,scale_y,
                Animation.RELATIVE_TO_PARENT,pivotx,Animation.RELATIVE_TO_PARENT,pivoty);
        scale.setDuration(data.duration);
        scale.setAnimationListener(l);

        AlphaAnimation alpha = new AlphaAnimation(1f,0f);
        alpha.setDuration(data.duration);

        AnimationSet set = new AnimationSet(context,null);
        set.addAnimation(scale);
        set.addAnimation(alpha);

        view.startAnimation(set);
    }
}
