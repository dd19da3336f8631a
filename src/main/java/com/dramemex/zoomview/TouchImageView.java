package com.dramemex.zoomview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * <p>ImageView page of the zoom gallery: the image is fitted to the view, pinch zooms (up to 3x),
 * a drag pans a zoomed image, and a single tap performs a click.</p>
 *
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 3f;
	private Matrix matrix = new Matrix();
	/** Zoom relative to the fitted image; 1 means fitted. */
	private float saveScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	Context mContext;

	public TouchImageView(Context context) {
		super(context);
		this.mContext = context;
		// init reads mContext, so it has to run after the assignment above.
		init();
	}

	public void init() {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(mContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Clamps the total zoom to 1..3, then scales by only what is left. At zoom 2.5, a
				// factor of 1.5 becomes 3 / 2.5 = 1.2.
				float newScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * factor));
				factor = newScale / saveScale;
				saveScale = newScale;
				// Scaling around the fingers' focus keeps that point under them. It can open gaps
				// at the edges, which fixTranslation closes.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Waits until the tap cannot turn into a double tap, so each lone tap clicks once.
				performClick();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Pans only when zoomed and not in the middle of a pinch. At fitted size, drags
				// are left to the pager.
				if (saveScale > 1f && !scaleDetector.isInProgress()) {
					// The distances are previous minus current position, so they are negated to
					// move the image with the finger.
					matrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout the size is 0 and fitImage returns early. This call fits the
		// image once the size is known.
		fitImage();
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Also reached from the ImageView constructor, before this class's fields exist.
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || matrix == null) {
			return;
		}
		int imageWidth = drawable.getIntrinsicWidth();
		int imageHeight = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size, such as plain colours that report -1, cannot be
		// fitted.
		if (imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		// Takes the smaller ratio so the whole image fits. A 1000x500 image in a 500x500 view gets
		// 0.5, leaving 125 px above and below.
		float scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - imageWidth * scale) / 2, (getHeight() - imageHeight * scale) / 2);
		// The fitted image is zoom 1 by definition.
		saveScale = 1f;
		setImageMatrix(matrix);
	}

	private RectF getImageBounds() {
		Drawable drawable = getDrawable();
		// Assumes a drawable is set; both callers check this first.
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(bounds);
		return bounds;
	}

	/**
	 * Keeps the image centred along an axis where it is smaller than the view, and with no gap at
	 * the edges along an axis where it is larger.
	 */
	private void fixTranslation() {
		if (getDrawable() == null) {
			return;
		}
		RectF bounds = getImageBounds();
		float dx = 0, dy = 0;
		if (bounds.width() <= getWidth()) {
			dx = (getWidth() - bounds.width()) / 2 - bounds.left;
		} else if (bounds.left > 0) {
			dx = -bounds.left;
		} else if (bounds.right < getWidth()) {
			dx = getWidth() - bounds.right;
		}
		if (bounds.height() <= getHeight()) {
			dy = (getHeight() - bounds.height()) / 2 - bounds.top;
		} else if (bounds.top > 0) {
			dy = -bounds.top;
		} else if (bounds.bottom < getHeight()) {
			dy = getHeight() - bounds.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/**
	 * True while a zoomed image can still pan in that direction, so the pager leaves the drag to
	 * this page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (saveScale <= 1f || getDrawable() == null) {
			return false;
		}
		RectF bounds = getImageBounds();
		if (direction < 0) {
			// The 1 px slack keeps float rounding at an edge from blocking the pager from paging.
			return bounds.left < -1;
		}
		return bounds.right > getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Two fingers mean a pinch: keep the pager from taking the gesture.
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consumes touches so both detectors see the whole gesture, including later moves
		// and the final up.
		return true;
	}
}
