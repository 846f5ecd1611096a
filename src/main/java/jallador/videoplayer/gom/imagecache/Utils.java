package jallador.videoplayer.gom.imagecache;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {
	/**
	 * The memory class of the device in megabytes: how much heap the app should use.
	 */
	public static int getMemoryClass(Context context) {
		// The value is in megabytes (32 means 32 MB), not bytes.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
