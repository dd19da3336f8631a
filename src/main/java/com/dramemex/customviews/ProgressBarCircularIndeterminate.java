package com.dramemex.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>Indeterminate circular loader: an arc that turns for as long as the view is visible.</p>
 *
 */
public class ProgressBarCircularIndeterminate extends View {
	/** Size used when the layout asks for wrap_content, in dp. */
	private static final int DEFAULT_SIZE_DP = 48;
	/** One full turn takes this many milliseconds. */
	private static final int TURN_MILLIS = 1000;
	private Paint paint;
	private RectF arcBounds = new RectF();
	Context mContext;

	public ProgressBarCircularIndeterminate(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	public void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFF1E88E5);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = paint.getStrokeWidth() / 2;
		float diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - diameter) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - diameter) / 2;
		arcBounds.set(left, top, left + diameter, top + diameter);
		// The start angle follows the clock, so the arc turns at the same speed whatever the frame
		// rate.
		float startAngle = (SystemClock.uptimeMillis() % TURN_MILLIS) * 360f / TURN_MILLIS;
		canvas.drawArc(arcBounds, startAngle, 270, false, paint);
		// Asks for the next frame only while shown; a hidden view is not drawn, which stops the loop.
		if (getVisibility() == VISIBLE) {
			invalidate();
		}
	}
}
