/*
 * Hands each size change of the layout to one optional listener, passing only the new width and
 * height.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener its new size whenever it changes.
 */
public class SizeRelativeLayout extends RelativeLayout {
	private OnSizeChangedListener mListener;

	public SizeRelativeLayout(Context context) {
		super(context);
	}

	public SizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The super call runs first, so RelativeLayout finishes its own handling before the
		// listener hears the size. With no listener, nothing more happens.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(w, h);
		}
	}

	public interface OnSizeChangedListener {
		public void onSizeChanged(int width, int height);
	}
}
