/*
 * Wraps one Bitmap, possibly null, as a Drawable that reports the bitmap's pixel size as both its
 * intrinsic and minimum size, or zero when there is no bitmap.
 */
package jallador.videoplayer.gom.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * @see Drawable
 * Draws a bitmap at the top-left corner of the canvas, without scaling.
 */
public class FastBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;
	/**
	 * Stays null until setAntiAlias is called, so drawing uses drawBitmap's default paint until
	 * then.
	 */
	private Paint mPaint=null;
	
	public FastBitmapDrawable(Bitmap b) {
		mBitmap=b;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// A null bitmap draws nothing. The bounds are ignored, so the bitmap is never scaled to
		// fit them.
		if(mBitmap!=null)
			canvas.drawBitmap(mBitmap, 0f, 0f, mPaint);
	}
	
	/**
	 * Creates the Paint on first use, and later calls reuse it.
	 */
	public void setAntiAlias(boolean aa) {
		if(mPaint==null)
			mPaint=new Paint();
		mPaint.setAntiAlias(aa);
	}
	

	@Override
	public int getOpacity() {
		// Translucent, since the bitmap may hold transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}
	
	@Override
	public int getIntrinsicWidth() {
		return mBitmap!=null ? mBitmap.getWidth() : 0;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mBitmap!=null ? mBitmap.getHeight() : 0;
	}
	
	@Override
	public int getMinimumWidth() {
		return mBitmap!=null ? mBitmap.getWidth() : 0;
	}
	
	@Override
	public int getMinimumHeight() {
		return mBitmap!=null ? mBitmap.getHeight() : 0;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
