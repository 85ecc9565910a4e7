/*
 * The activity owns a filter and passes each touch event to onTouchEvent, which feeds a
 * GestureDetector that calls back onFling and onDoubleTap on this same object; those report to the
 * SimpleGestureListener given at construction. The static slide factories build the paired in and
 * out animations a flipping view uses when a swipe changes the shown child.
 */
package com.zennolor.android.apps.mylogs.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Turns the touches an activity passes in into swipes: 1 up and 2 down (only while vertical swipes
 * are enabled), 3 left and 4 right.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/**
	 * Distances are in raw pixels and velocities in pixels per second, as MotionEvent and
	 * GestureDetector give them, not in dp.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;
	private static final int ANIMATION_DURATION = 300;

	public interface SimpleGestureListener {
		void onSwipe(int direction);
		void onDoubleTap();
	}

	private final GestureDetector m_detector;
	private final SimpleGestureListener m_listener;
	private boolean m_enableSwipeY;

	public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
		m_detector = new GestureDetector(activity, this);
		m_listener = listener;
	}

	// Read when a fling ends, so a flag set while the gesture runs applies to it.
	public void setEnableSwipeY(boolean enable) {
		m_enableSwipeY = enable;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return m_detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// With no down event there is no start point to measure from, so the fling is ignored.
		if (e1 == null) {
			return false;
		}
		final float dx = e2.getX() - e1.getX();
		final float dy = e2.getY() - e1.getY();
		// The larger axis picks the direction, and a tie counts as vertical. Example: dx = -150,
		// dy = 40, velocityX = -800 gives SWIPE_LEFT; with dx = -90 it is under the 100-pixel
		// minimum and nothing is reported, and a mostly horizontal fling that fails is never tried
		// as vertical.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
				m_listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				return true;
			}
		}
		else if (m_enableSwipeY && Math.abs(dy) > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
			// Screen y grows downward, so a negative dy is an upward swipe.
			m_listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		m_listener.onDoubleTap();
		return false;
	}

	/**
	 * Starts one parent width to the right and ends in place; with outToLeftAnimation the leaving
	 * and arriving views both move left.
	 */
	public static Animation inFromRightAnimation() {
		return slide(+1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, +1.0f);
	}

	// A horizontal slide, measured in widths of the parent.
	private static Animation slide(float fromX, float toX) {
		final Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// All four slides share this duration, so a paired in and out finish together; the
		// accelerating interpolator starts slow and ends fast.
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
