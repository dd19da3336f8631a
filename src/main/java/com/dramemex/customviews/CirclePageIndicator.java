/*
 * Draws one dot per page of the attached pager, with the current page opaque white and the rest
 * translucent white. setViewPager makes this view the pager's page listener and reads the pager's
 * current item. Page events then update mCurrentPage, redraw, and are passed to the listener given
 * to setOnPageChangeListener. setViewPager must run before setCurrentItem, which uses the pager
 * directly.
 */
package com.dramemex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>Row of dots under a ViewPager, one per page, with the current page's dot filled. It listens to
 * the pager itself and passes every page event on to the listener set with
 * setOnPageChangeListener.</p>
 *
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private float radius;
	private Paint paintPageFill;
	private Paint paintFill;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context) {
		super(context);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		// The radius is 4 dp in pixels, so on a density-2 screen it is 8 px.
		radius = 4 * getResources().getDisplayMetrics().density;
		paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPageFill.setStyle(Paint.Style.FILL);
		paintPageFill.setColor(0x88FFFFFF);
		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(0xFFFFFFFF);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
		// The width is count dots of diameter 2r plus count−1 gaps of r. With 5 pages and r = 8,
		// that is 80 + 32 + 1 = 113 px plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// Dots are 3 radii apart, centred in the view.
		float step = 3 * radius;
		float rowWidth = (count - 1) * step;
		// startX is the first dot's centre, and rowWidth spans from the first centre to the last.
		// For width 113, no padding, 5 dots and r = 8: step is 24, rowWidth is 96, and the centres
		// run from 8.5 to 104.5.
		float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(startX + i * step, centerY, radius, i == mCurrentPage ? paintFill : paintPageFill);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		mViewPager = view;
		// This replaces any listener already set on the pager, so other code must register through
		// this view's setOnPageChangeListener to keep getting page events.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		// Layout is requested because the page count sets the measured width.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Call this after the pager's adapter count changes so that the width and the dots follow
		// it.
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
