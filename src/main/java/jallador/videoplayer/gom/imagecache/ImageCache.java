package jallador.videoplayer.gom.imagecache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the loaded images, keyed by the loaders' data (an IMDb id or a video path). Its
 * size is counted in bytes; the least recently used images are dropped first.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts bytes, so the LruCache limit is in bytes. For example, a 100x150
				// ARGB_8888 bitmap with 400-byte rows takes 400 * 150 = 60,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Returns the activity's cache with this name, made on the first call. It is kept in a
	 * retained fragment, so it outlives configuration changes of the activity.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams cacheParams) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Each uniqueName gets its own fragment and cache. Once that cache exists, the params of
		// later calls are ignored.
		String tag = TAG + cacheParams.uniqueName;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.mCache == null) {
			fragment.mCache = new ImageCache(cacheParams);
		}
		return fragment.mCache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public static class ImageCacheParams {
		public String uniqueName;
		/**
		 * 5 * 1024 * 1024 = 5,242,880 bytes.
		 */
		public int memCacheSize = 1024 * 1024 * 5; // bytes

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	public static class RetainFragment extends Fragment {
		private ImageCache mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained, so mCache survives the activity being recreated.
			setRetainInstance(true);
		}
	}
}
