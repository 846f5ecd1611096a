package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import jallador.videoplayer.gom.R;

/**
 * A ListView whose DnDRootView rows can be dragged by their drag handle (R.id.item_drag_handle)
 * to another place. While a row is dragged it is drawn under the finger, its place in the list
 * is hidden and a gap opens where it would land. On release the DropListener is told
 * drop(from, to), "to" being the row's position in the reordered list. Without a DropListener
 * nothing can be dragged. Rows are taken to be of equal height.
 */
public class DnDListView extends ListView {
	private DropListener mDropListener;
	private int mFrom = -1; // the dragged row's position, -1 when no row is dragged
	private int mTo;
	private int mRowHeight;
	private int mDownY;
	private int mDragY;
	private int mGrabOffset;
	private Bitmap mDragBitmap;

	public DnDListView(Context context) {
		super(context);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DnDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true on the down takes the whole gesture from the row and from the list's
		// scrolling. Later events then come to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null
				&& startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag, the list behaves as usual.
		if (mFrom < 0) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Copied because stopDrag resets mFrom; mTo keeps the last dragTo result. Only an up
			// drops, and only when the row moved.
			int from = mFrom;
			stopDrag();
			if (ev.getAction() == MotionEvent.ACTION_UP && from != mTo && mDropListener != null) {
				mDropListener.drop(from, mTo);
			}
			break;
		}
		return true;
	}

	/**
	 * Starts dragging the row under (x, y) when the point is on its visible drag handle.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// Child indices count from the first visible row.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.item_drag_handle);
		if (!(row instanceof DnDRootView) || handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect hit = new Rect();
		handle.getDrawingRect(hit);
		((DnDRootView) row).offsetDescendantRectToMyCoords(handle, hit);
		// The touch is in list coordinates. Subtracting the row's left and top puts it in the
		// row's coordinates, like the handle rect.
		if (!hit.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}
		// The snapshot is taken before hide(), so the image shows the row as it looked.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mRowHeight = row.getHeight();
		// Keeps the grabbed point under the finger while dragging.
		mGrabOffset = y - row.getTop();
		mDownY = y;
		mFrom = position;
		((DnDRootView) row).hide();
		// Sets the first gap before any move.
		dragTo(y);
		return true;
	}

	private void dragTo(int y) {
		mDragY = y;
		// Each row height of travel moves the target one place. With rows of 60 px, 100 px down
		// rounds 1.67 to 2 places down. The result is kept within the list.
		int to = mFrom + Math.round((float) (y - mDownY) / mRowHeight);
		mTo = Math.max(0, Math.min(getCount() - 1, to));
		// The gap opens above the row now at mTo when moving up, below it otherwise.
		int gap = mTo < mFrom ? mTo : mTo + 1;
		// Only visible children are touched. Every row but the gap is contracted, so an earlier
		// gap closes when the target changes.
		for (int i = 0; i < getChildCount(); i++) {
			int position = getFirstVisiblePosition() + i;
			if (getChildAt(i) instanceof DnDRootView && position != mFrom) {
				DnDRootView row = (DnDRootView) getChildAt(i);
				if (position == gap) {
					row.expand(false, mRowHeight);
				} else {
					row.contract(false);
				}
			}
		}
		invalidate();
	}

	private void stopDrag() {
		mFrom = -1;
		mDragBitmap = null;
		// Closes every gap.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof DnDRootView) {
				DnDRootView row = (DnDRootView) getChildAt(i);
				row.contract(false);
				if (row.getLayoutHeight() == 1) {
					row.show();
				}
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so it lies on top, at the left edge, with the grabbed point
			// at the finger.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mGrabOffset, null);
		}
	}

	public interface DropListener {
		public void drop(int from, int to);
	}
}
