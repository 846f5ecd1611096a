/*
 * Feeds hand-built MotionEvents to GestureListener and reads the order of listener callbacks from
 * the strings appended to calls. It checks that a fast horizontal drag reaches onDown, onFling and
 * onUp in turn, that isTouching() holds from ACTION_DOWN to ACTION_UP, and that ACTION_CANCEL ends
 * the touch with no onUp call.
 */
package jallador.videoplayer.gom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureListenerTest {

	private final List<String> calls = new ArrayList<String>();

	/**
	 * Only onDown, onFling and onUp record anything. A fling stores whether velocityX is positive,
	 * so a rightward fling reads "fling true".
	 */
	private final GestureListener.OnGestureListener listener = new GestureListener.OnGestureListener() {
		public boolean onDown(MotionEvent e) {
			calls.add("down");
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			calls.add("fling " + (velocityX > 0));
			return true;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onUp(MotionEvent e) {
			calls.add("up");
			return true;
		}
	};

	private static MotionEvent event(int action, long ms, float x) {
		// Every event shares down time 0 and y 100, so only x and the event time vary and all
		// motion is horizontal.
		return MotionEvent.obtain(0, ms, action, x, 100, 0);
	}

	@Test
	public void flingAndUpReachTheListenerAndTouchingLastsUntilUp() {
		GestureListener gestures = new GestureListener(RuntimeEnvironment.getApplication(), listener);
		assertFalse(gestures.isTouching());
		gestures.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 100));
		assertTrue(gestures.isTouching());
		// From x 100 at 0 ms to x 500 at 40 ms is 400 px in 40 ms to the right, which must
		// register as a fling with positive velocityX.
		gestures.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 300));
		assertTrue(gestures.onTouchEvent(event(MotionEvent.ACTION_UP, 40, 500)));
		assertFalse(gestures.isTouching());
		assertEquals("[down, fling true, up]", calls.toString());

		gestures.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		gestures.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 120, 100));
		assertFalse(gestures.isTouching());
		assertEquals("[down, fling true, up, down]", calls.toString());
	}
}
