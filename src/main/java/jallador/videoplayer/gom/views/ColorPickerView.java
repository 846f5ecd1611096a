/*
 * Keeps the colour as an alpha plus hue, saturation and value in mHsv, which setColor fills,
 * touches change and getColor turns back into an ARGB int. onSizeChanged splits the padded area
 * into the hue bar and the square. onDraw paints both from mHsv, with a tracker at the current
 * values. The rectangles stay empty until the first size change, so earlier touches hit neither
 * area.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An HSV colour picker: a square of saturation (left to right) and value (top to bottom) for
 * the chosen hue, and a hue bar at its right. Each touch that changes the colour is told to the
 * listener; setColor does not tell it. The square's shader needs a software layer.
 */
public class ColorPickerView extends View {
	private static final int TRACKER_COLOR = 0xFFDDDDDD;

	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mSatValRect = new RectF();
	private final RectF mHueRect = new RectF();
	/**
	 * Hue in degrees from 0 to 360, then saturation and value from 0 to 1, the layout
	 * Color.colorToHSV and HSVToColor use.
	 */
	private final float[] mHsv = new float[] { 0f, 0f, 0f };
	private int mAlpha = 0xFF;
	/**
	 * Both are set on ACTION_DOWN and keep one area as the one edited for the whole gesture, even
	 * when moves leave it.
	 */
	private boolean mTracking;
	private boolean mTrackingHue;
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		mAlpha = Color.alpha(color);
		Color.colorToHSV(color, mHsv);
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float spacing = 10 * mDensity;
		float hueWidth = 30 * mDensity;
		// The hue bar is 30 dp wide against the right padding, and the square takes the rest after
		// a 10 dp gap. With w 300, density 1 and no padding, the bar spans x 270 to 300 and the
		// square x 0 to 260.
		mHueRect.set(w - getPaddingRight() - hueWidth, getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
		mSatValRect.set(getPaddingLeft(), getPaddingTop(), mHueRect.left - spacing, h - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = mSatValRect;
		Shader value = new LinearGradient(r.left, r.top, r.left, r.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(r.left, r.top, r.right, r.top, 0xFFFFFFFF,
				Color.HSVToColor(new float[] { mHsv[0], 1f, 1f }), Shader.TileMode.CLAMP);
		mPaint.setStyle(Paint.Style.FILL);
		// Multiplying white-to-black by white-to-pure-hue makes the top-right corner the pure hue,
		// the top-left white and the bottom edge black.
		mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(r, mPaint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			// Hues run 360, 300, ... 0 from top to bottom, so a position on the bar maps linearly
			// to 360 minus the hue.
			hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(mHueRect, mPaint);
		// Cleared so the trackers use the solid colour, which a set shader would override.
		mPaint.setShader(null);

		// Trackers: a ring on the square, a bar across the hue
		mPaint.setColor(TRACKER_COLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		canvas.drawCircle(r.left + mHsv[1] * r.width(), r.top + (1f - mHsv[2]) * r.height(), 6 * mDensity, mPaint);
		float hueY = mHueRect.top + (360f - mHsv[0]) / 360f * mHueRect.height();
		canvas.drawRect(mHueRect.left - mDensity, hueY - 2 * mDensity, mHueRect.right + mDensity, hueY + 2 * mDensity, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hue bar is tested first. A press outside both areas returns false below, so the
			// view gets no more events from that gesture.
			mTrackingHue = mHueRect.contains(x, y);
			mTracking = mTrackingHue || mSatValRect.contains(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			mTracking = false;
			return true;
		}
		if (!mTracking) {
			return false;
		}
		if (mTrackingHue) {
			// A touch a quarter of the way down gives 360 - 0.25 * 360 = 270. Clamping holds drags
			// past either end at 0 or 360.
			mHsv[0] = 360f - clamp((y - mHueRect.top) / mHueRect.height()) * 360f;
		} else {
			mHsv[1] = clamp((x - mSatValRect.left) / mSatValRect.width());
			mHsv[2] = 1f - clamp((y - mSatValRect.top) / mSatValRect.height());
		}
		invalidate();
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		return true;
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}
}
