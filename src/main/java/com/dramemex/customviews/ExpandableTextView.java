package com.dramemex.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * <p>TextView that shows long text cut to a few lines ending in "…"; a tap shows all of it, and
 * another tap cuts it again.</p>
 *
 */
public class ExpandableTextView extends TextView {
	private static final int COLLAPSED_LINES = 3;
	/**
	 * Starts collapsed to match init, and each tap flips it.
	 */
	private boolean isExpanded = false;

	public ExpandableTextView(Context context) {
		super(context);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		setMaxLines(COLLAPSED_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
		// This uses the view's only click listener, so setting another one removes the tap toggle.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isExpanded = !isExpanded;
				if (isExpanded) {
					// MAX_VALUE lifts the line limit, and clearing the ellipsis lets nothing be
					// cut.
					setMaxLines(Integer.MAX_VALUE);
					setEllipsize(null);
				} else {
					setMaxLines(COLLAPSED_LINES);
					setEllipsize(TextUtils.TruncateAt.END);
				}
			}
		});
	}
}
