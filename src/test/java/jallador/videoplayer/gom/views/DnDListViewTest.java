/*
 * Builds a DnDListView of five fixed rows inside a Robolectric activity and drives drags through
 * dispatchTouchEvent as a down, a move and an up event. Each call the DropListener receives is
 * recorded as from>to. Drops are compared as one string, so both the order and the number of drop
 * calls matter.
 */
package jallador.videoplayer.gom.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jallador.videoplayer.gom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnDListViewTest {

	private final List<String> drops = new ArrayList<String>();

	/** Five rows of 100 px, each with a 50 px wide drag handle at its left. */
	private DnDListView listOfFiveRows(boolean listening) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DnDListView list = new DnDListView(activity);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 5;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Context c = parent.getContext();
				// The divider is GONE and takes no height, and the content is as tall as its
				// handle. So row n spans y 100n to 100n+100: for example, y 260 falls in row 2.
				DnDRootView row = new DnDRootView(c);
				row.setOrientation(LinearLayout.VERTICAL);
				View divider = new View(c);
				divider.setId(R.id.item_fake_divider);
				divider.setVisibility(View.GONE);
				LinearLayout content = new LinearLayout(c);
				content.setId(R.id.item_root);
				View handle = new View(c);
				handle.setId(R.id.item_drag_handle);
				content.addView(handle, new LinearLayout.LayoutParams(50, 100));
				row.addView(divider);
				row.addView(content);
				return row;
			}
		});
		if (listening) {
			list.setDropListener(new DnDListView.DropListener() {
				public void drop(int from, int to) {
					drops.add(from + ">" + to);
				}
			});
		}
		activity.setContentView(list);
		// The list is measured and laid out at 480 by 800 so its rows have positions before any
		// touch arrives.
		layout(list);
		return list;
	}

	private static void layout(View list) {
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void drag(View list, float x, float fromY, float toY) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Events come at 0, 50 and 100 ms. Only the down uses fromY; the move and the up both
			// use toY.
			MotionEvent e = MotionEvent.obtain(0, i * 50, actions[i], x, i == 0 ? fromY : toY, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		layout(list);
	}

	@Test
	public void dragByTheHandleReportsTheDrop() {
		DnDListView list = listOfFiveRows(true);
		// At x 20 every drag starts on a handle. From y 50 in row 0 to y 260 in row 2 gives 0>2,
		// and 350 to 140 gives 3>1. From 450 to 470 stays in row 4, and the expected list shows it
		// reports no drop.
		drag(list, 20, 50, 260);
		drag(list, 20, 350, 140);
		drag(list, 20, 450, 470);
		assertEquals("[0>2, 3>1]", drops.toString());
	}

	@Test
	public void noDragOffTheHandleOrWithoutDropListener() {
		// x 300 lies past the 50 px handle, and the second list has no DropListener, so neither
		// drag may record a drop.
		drag(listOfFiveRows(true), 300, 50, 260);
		drag(listOfFiveRows(false), 20, 50, 260);
		assertEquals("[]", drops.toString());
	}
}
