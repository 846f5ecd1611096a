/*
 * Draws a filled pie wedge that starts at twelve o'clock and sweeps clockwise, shaded with a
 * two-colour radial gradient. The constructor sizes the bounds to 16 density-independent pixels,
 * which triggers onBoundsChange to build the gradient shader. Later calls to setArcProgress change
 * only the sweep angle and redraw.
 */
package jallador.videoplayer.gom.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
	
	/**
	 * Edge length in dp; at density 2.0 this gives 32 pixels.
	 */
	private static final float SIZE = 16f;
	/**
	 * Smallest sweep in degrees that setArcProgress allows, so a very small progress still shows a
	 * visible wedge.
	 */
	private static final int MINIUM_ARC_SWEEP = 75;
	
	
	/**
	 * Starts at 360 so the drawable shows a full disc until setArcProgress is called.
	 */
	private int mArcSweepAngle=360;
	private Paint mPaint;
	
	/**
	 * Two entries: index 0 is the gradient's centre colour and index 1 its edge colour.
	 */
	private int[] mArcColor = ArcColors.GREEN;
	
	public static final class ArcColors {
		public static final int GREEN[] = {	0xffB6DE5F, 0xff56721C };
		public static final int ORANGE[] = {0xffEDCA30, 0xffB09418 };
		public static final int BLUE_OLD[] = {0xff589DD6, 0xff2E78B4 };
		public static final int BLUE[] = {0xff33B5E5, 0xff0086B2 };
		
	}
	
	/**
	 * init and the colour assignment must come before setBounds, because setBounds calls
	 * onBoundsChange, which reads mArcColor and sets a shader on mPaint.
	 */
	public CircleDrawable(Resources res, int[] arcColor) {
		init();
		mArcColor = arcColor;
		int size = (int)(res.getDisplayMetrics().density*SIZE);
		
		setBounds(0, 0, size, size);
	}

	
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		// -90 degrees is the top of the oval, and useCenter=true fills the wedge through the
		// centre instead of stroking the arc.
		canvas.drawArc(new RectF(r), -90, mArcSweepAngle, true, mPaint);
	}

	/**
	 * Converts a 0..1 fraction into degrees, e.g. 0.5 gives 180, while 0.1 gives 36, which is
	 * raised to 75. Returns this so calls can be chained.
	 */
	public CircleDrawable setArcProgress(float progress) {
		mArcSweepAngle = (int)(360*progress);
		mArcSweepAngle = Math.max(mArcSweepAngle, MINIUM_ARC_SWEEP);
		invalidateSelf();
		return this;
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicHeight() {
		// The intrinsic size follows the current bounds, so it reports the size set by the
		// constructor until the bounds change.
		return getBounds().height();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return getBounds().width();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The gradient radius is half the width, so it reaches the left and right edges of the
		// bounds; for 32 pixels the centre is (16,16) and the radius is 16.
		int cx = bounds.width()/2;
		int cy = bounds.height()/2;
		RadialGradient gr = new RadialGradient(cx, cy , cx, 
				mArcColor[0], 
				mArcColor[1], Shader.TileMode.CLAMP);
		mPaint.setShader(gr);
	}
}
