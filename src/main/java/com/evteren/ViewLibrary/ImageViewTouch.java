/*
 * Two matrices drive the display: baseMatrix fits the drawable into the view, and suppMatrix holds
 * the user's zoom and pan on top of it. Pinches, animated double taps and drags all change
 * suppMatrix, and each change ends in center(), which clamps the pan and hands base-then-supp to
 * the view. Zoom level is read from suppMatrix alone, so a scale of 1 means the fitted image.
 */
package com.evteren.ViewLibrary;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for the gallery slider: the drawable is fitted inside the view (centre inside); a pinch
 * or a double tap zooms it (the double tap animated with the Cubic easing), a drag pans it while it
 * is zoomed. Not zoomed, the touches are left to the parent (the ViewPager pages).
 */
public class ImageViewTouch extends ImageView {

	/**
	 * Relative to the fitted size, since getScale reads suppMatrix only.
	 */
	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	/**
	 * Milliseconds, compared against SystemClock.uptimeMillis differences.
	 */
	private static final float ZOOM_DURATION = 300f;

	private Matrix baseMatrix;
	private Matrix suppMatrix;
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private final Easing easing = new Cubic();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseMatrix = new Matrix();
		suppMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to [1, MAX_ZOOM]: at scale 2.8 with factor 1.2 the product 3.36 becomes
				// 3.
				float scale = Math.min(Math.max(getScale() * detector.getScaleFactor(), 1f), MAX_ZOOM);
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1 animates back to fit; otherwise it zooms to DOUBLE_TAP_ZOOM
				// around the tapped point.
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY(), ZOOM_DURATION);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) {
					// The scroll distances are old position minus new, so they are negated to move
					// the image with the finger.
					suppMatrix.postTranslate(-distanceX, -distanceY);
					center();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A super constructor can call this before baseMatrix is assigned, so fitting waits for
		// the fields to exist.
		if (baseMatrix != null) {
			suppMatrix.reset();
			fitBase();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitBase();
		}
	}

	// base matrix: the drawable scaled down to fit the view (never enlarged) and centred
	private void fitBase() {
		baseMatrix.reset();
		Drawable d = getDrawable();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			// A 2000x1000 drawable in a 1000x800 view gives min(0.5, 0.8, 1) = 0.5, so 1000x500,
			// shifted down by 150.
			float scale = Math.min(Math.min(viewWidth / w, viewHeight / h), 1f);
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		}
		center();
	}

	private Matrix getDisplayMatrix() {
		// Base first, then supp, so zoom and pan act in view coordinates on the already fitted
		// image.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	private float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}

	// keeps the image centred where it is smaller than the view, and without gaps at its edges elsewhere
	private void center() {
		RectF rect = getImageRect();
		if (rect != null && getWidth() > 0) {
			float dx = 0, dy = 0;
			int width = getWidth();
			int height = getHeight();
			if (rect.height() < height) {
				// A 400-high image with top 100 in an 800-high view gives dy = 200 - 100 = 100.
				dy = (height - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < height) {
				dy = height - rect.bottom;
			}
			if (rect.width() < width) {
				dx = (width - rect.width()) / 2f - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < width) {
				dx = width - rect.right;
			}
			suppMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(getDisplayMatrix());
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// Reaching 1 or less also drops the pan, returning to the fitted position.
		if (scale <= 1f) {
			suppMatrix.reset();
		} else {
			// postScale multiplies the current scale, so a ratio is needed: going from 1.5 to 3
			// applies delta 2.
			float delta = scale / getScale();
			suppMatrix.postScale(delta, delta, centerX, centerY);
		}
		center();
	}

	private void zoomTo(float scale, final float centerX, final float centerY, final float duration) {
		final long startTime = SystemClock.uptimeMillis();
		final float oldScale = getScale();
		final float deltaScale = scale - oldScale;
		post(new Runnable() {
			@Override
			public void run() {
				// Clamping t makes the last frame land exactly on the target scale before the loop
				// stops.
				float t = Math.min(duration, SystemClock.uptimeMillis() - startTime);
				zoomTo((float) easing.easeOut(t, oldScale, deltaScale, duration), centerX, centerY);
				if (t < duration) {
					// Roughly one frame at 60 Hz.
					postDelayed(this, 16);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While zoomed or pinching, the parent must not steal the gesture as a page swipe.
		if (getScale() > 1f || event.getPointerCount() > 1) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		// The gesture detector is skipped during a pinch so its scroll and double tap handling
		// stay out of the zoom.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	// lets the ViewPager know whether a horizontal drag pans the zoomed image
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getImageRect();
		if (rect == null || getScale() <= 1f) {
			return false;
		}
		if (direction < 0) {
			// Content lying past the left edge means a drag to the right can still pan.
			return rect.left < 0;
		}
		return rect.right > getWidth();
	}
}
