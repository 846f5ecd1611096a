/*
 * Static helpers that call View methods added in API 11; the class itself does no version check,
 * so callers need isV11OrLater first.
 */
package jallador.videoplayer.gom.compwrappers;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WrapperV11 {
	public static final boolean isV11OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static void setLayerType(View v, int type) {
		v.setLayerType(type, null);
	}

	public static void setSystemUiVisibility(View v, int vis) {
		v.setSystemUiVisibility(vis);
	}
	
	public static void setOnSystemUiVisibilityChangedListener(View v, View.OnSystemUiVisibilityChangeListener l) {
		v.setOnSystemUiVisibilityChangeListener(l);
	}
}
