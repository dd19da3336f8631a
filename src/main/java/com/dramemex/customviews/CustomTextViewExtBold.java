/*
 * Draws TextView text in an extra-bold font from the asset path in R.string.font_ext_bold. The
 * typeface is kept in a static field, loaded once, and applied by init from every constructor.
 */
package com.dramemex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dramemex.R;

/**
 * <p>Custom TextView class to draw the text for ExtraBold fonts in Android.</p>
 *
 */
public class CustomTextViewExtBold extends TextView {
	private static Typeface tf;
	Context mContext;

	public CustomTextViewExtBold(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public CustomTextViewExtBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public CustomTextViewExtBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	public void init() {
		// In the layout editor's preview mode isInEditMode is true, so the asset is not loaded and
		// tf can stay null when setTypeface is called.
		if (!isInEditMode() && tf == null) {
			tf = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_ext_bold));
		}
		setTypeface(tf);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
