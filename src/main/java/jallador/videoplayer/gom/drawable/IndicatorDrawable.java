/*
 * Solid-colour drawable that carries four preset opaque ARGB colours for callers to pass to the
 * constructor.
 */
package jallador.videoplayer.gom.drawable;

import android.graphics.drawable.ColorDrawable;

public class IndicatorDrawable extends ColorDrawable {
	public static final int COLOR_GREEN = 0xFF85B02C;
	public static final int COLOR_ORANGE = 0xFFDB9B11;
	public static final int COLOR_RED = 0xFFCC0000;
	public static final int COLOR_BLUE = 0xFF0099CC;
	
	public IndicatorDrawable(int color) {
		super(color);
	}
}
