/*
 * Two static helpers: one converts a density-independent value to pixels using the display metrics
 * of the given resources, and one formats a number with at most one decimal through a shared
 * DecimalFormat.
 */
package jallador.videoplayer.gom.utils;

import android.content.res.Resources;
import android.util.TypedValue;

import java.text.DecimalFormat;

public class CommonUtils {
    /* -----------------------------------------------------------------------------------------------*
     * -------------------------------------------COSTANTI--------------------------------------------*
     * -----------------------------------------------------------------------------------------------*/
    private static final DecimalFormat ONE_DECIMAT_FORMAT = new DecimalFormat("#.#");

    /* -----------------------------------------------------------------------------------------------*
     * ----------------------------------------FUNZIONI STATICHE--------------------------------------*
     * -----------------------------------------------------------------------------------------------*/
    public static final float dipToPixels(Resources r, float dipValue) {
        // applyDimension scales by the screen density, so 16 dip on a density 2.0 screen gives
        // 32.0 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    /**
     * Formatta un double secondo il formato {#.#}
     *
     * @param value numero decimale da formattare
     * @return Numero formattato
     */
    public static final String formatDoubleWithOneDecimal(final Double value) {
        // The "#.#" pattern drops a trailing zero and rounds half-even by default, so 3.0 gives
        // "3" and 2.25 gives "2.2".
        return ONE_DECIMAT_FORMAT.format(value);
    }
    
}
