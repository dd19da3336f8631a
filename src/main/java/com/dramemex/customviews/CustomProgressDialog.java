package com.dramemex.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * <p>Loading dialog: a spinner on a transparent window with no title. Creating it does not show
 * it.</p>
 *
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Transparent, so only the spinner shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(new ProgressBar(context));
	}
}
