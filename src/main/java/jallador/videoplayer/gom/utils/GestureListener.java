package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that also tells its listener when the finger is lifted (onUp), and knows
 * whether a finger is down (isTouching).
 */
public class GestureListener {
	private final GestureDetector mGestureDetector;
	private final OnGestureListener mListener;
	private boolean isTouching = false;

	public GestureListener(Context context, OnGestureListener listener) {
		mGestureDetector = new GestureDetector(context, listener);
		mListener = listener;
	}

	/**
	 * Every event reaches the detector. The result counts as consumed if either the detector or
	 * onUp consumed it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Set before the detector runs, so its callbacks for this down already see isTouching
		// true.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isTouching = true;
		}
		boolean result = mGestureDetector.onTouchEvent(event);
		// onUp runs after the detector's own callbacks for the same up. A cancel clears the flag
		// without calling onUp.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isTouching = false;
			result |= mListener.onUp(event);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			isTouching = false;
		}
		return result;
	}

	/**
	 * True between a touch's down and its up (or cancel).
	 */
	public boolean isTouching() {
		return isTouching;
	}

	public interface OnGestureListener extends GestureDetector.OnGestureListener {
		public boolean onUp(MotionEvent e);
	}
}
