/*
 * Lays out children left to right and starts a new row when the next child's measured width is
 * more than the space left on the current row. onMeasure first measures every child, and when the
 * height is AT_MOST or UNSPECIFIED, getDesiredHeight repeats the same wrapping over those sizes to
 * get the height. onLayout walks the children the same way to place them. Both walks must keep the
 * same wrap rule and the same skipping of GONE children, or the measured height and the placed
 * rows will disagree.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context) {
		this(context, null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutHorizontal();
	}

	/**
	 * 横向布局
	 */
	private void layoutHorizontal() {

		int count = getChildCount();

		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();

		int widthRemain = width;
		int lineMaxHeight = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child == null || child.getVisibility() == GONE) {
				continue;
			}

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// Worked case: with an inner width of 300 and 120 already used, 180 is left, so a
			// 200-wide child starts a new row at y plus that row's tallest height.
			boolean newLine = widthRemain < childWidth;
			if (newLine) {
				y += lineMaxHeight;
				x = getPaddingLeft();

				widthRemain = width;
				lineMaxHeight = 0;
			}

			setChildFrame(child, x, y, childWidth, childHeight);

			x += childWidth;
			widthRemain -= childWidth;
			lineMaxHeight = Math.max(lineMaxHeight, childHeight);
		}
	}

	private void setChildFrame(View child, int left, int top, int width, int height) {
		child.layout(left, top, left + width, top + height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			// The computed height is passed as EXACTLY, so under AT_MOST it is used even when it
			// exceeds the parent's limit.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(getDesiredHeight(widthSize),
					MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private int getDesiredHeight(int width) {
		int w = width - getPaddingLeft() - getPaddingRight();

		int h = getPaddingTop() + getPaddingBottom();
		int widthRemain = w;
		int lineMaxHeight = 0;

		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child == null || child.getVisibility() == GONE) {
				continue;
			}

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (widthRemain < childWidth) {
				h += lineMaxHeight;
				widthRemain = w;
				lineMaxHeight = 0;
			}

			widthRemain -= childWidth;
			lineMaxHeight = Math.max(childHeight, lineMaxHeight);
		}

		// The loop only adds a row's height when the next row begins, so the last row is added
		// here; with no visible children this adds 0.
		h += lineMaxHeight;

		return h;
	}

}
