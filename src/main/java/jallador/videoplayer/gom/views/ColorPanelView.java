/*
 * Draws a colour swatch: onDraw fills the whole view with the grey border colour, then paints the
 * chosen colour over it, inset by a border of about one dp. onMeasure can cap the measured width
 * at the value set through setMaxWidthDp.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: a rectangle of the colour inside a thin grey border.
 */
public class ColorPanelView extends View {
	private static final int BORDER_COLOR = 0xFF6E6E6E;

	private final Paint mPaint = new Paint();
	private int mColor = 0xFF000000;
	private int mMaxWidth = -1;

	public ColorPanelView(Context context) {
		super(context);
	}

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	/**
	 * The panel is never wider than this.
	 */
	public void setMaxWidthDp(int dp) {
		// Converts dp to pixels, truncating: 100 dp at density 1.5 gives 150 px.
		mMaxWidth = (int) (dp * getResources().getDisplayMetrics().density);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A negative value, the -1 default, means no cap; a narrower measured width is left alone.
		if (mMaxWidth >= 0 && getMeasuredWidth() > mMaxWidth) {
			setMeasuredDimension(mMaxWidth, getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The border is the density in pixels, truncated but never under 1: density 0.75 gives 1
		// and 2.75 gives 2.
		int border = Math.max(1, (int) getResources().getDisplayMetrics().density);
		mPaint.setColor(BORDER_COLOR);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(mColor);
		canvas.drawRect(border, border, getWidth() - border, getHeight() - border, mPaint);
	}
}
