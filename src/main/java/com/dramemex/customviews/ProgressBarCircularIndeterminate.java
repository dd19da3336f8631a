package com.dramemex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * <p>Indeterminate circular loader: the platform's spinner, turning for as long as the view is visible.</p>
 *
 */
public class ProgressBarCircularIndeterminate extends ProgressBar {

	/**
	 * Only the layout-inflation constructor exists, so this view can only be made from XML, not
	 * from code alone.
	 */
	public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
