package com.dramemex.zoomview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * <p>Pager of the full-screen image gallery. A zoomed page takes horizontal drags for itself: the
 * pager asks each page canScrollHorizontally before it starts paging, and TouchImageView answers
 * true while it can still pan that way.</p>
 *
 */
public class GalleryViewPager extends ViewPager {

	/**
	 * Both constructors only pass through. Paging is the ViewPager's own, and it defers to the
	 * pages' canScrollHorizontally.
	 */
	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
