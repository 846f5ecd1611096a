package jallador.videoplayer.gom.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image off the UI thread into an ImageView, which shows the loading image meanwhile.
 * Loaded images go into the memory cache. A list row whose ImageView is given other data, or
 * another drawable, before the load ends does not get the old result.
 */
public abstract class ImageWorker {
	protected Context mContext;
	protected int mImageWidth;
	protected int mImageHeight;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;

	protected ImageWorker(Context context, int imageWidth, int imageHeight) {
		// The application context keeps a running task from holding on to an activity.
		mContext = context.getApplicationContext();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void loadImage(Object data, ImageView imageView) {
		String key = getCacheKey(data);
		// Without a cache, every call starts a new task.
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		BitmapWorkerTask running = getBitmapWorkerTask(imageView);
		if (running != null) {
			// The same key is already loading into this view, so that task is left to finish.
			if (TextUtils.equals(running.mKey, key)) {
				return;
			}
			// The view wants other data now. The old task's result would be dropped anyway, since
			// the view no longer points to it.
			running.cancel(true);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(imageView, key);
		// The loading drawable ties the view to this task. onPostExecute only sets the bitmap
		// while that link still holds.
		imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
		task.execute(data);
	}

	/**
	 * The key of the data in the memory cache.
	 */
	protected String getCacheKey(Object data) {
		return String.valueOf(data);
	}

	/**
	 * Runs on a worker thread; returns null when there is no image.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTaskReference.get() : null;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private final String mKey;

		public BitmapWorkerTask(ImageView imageView, String key) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mKey = key;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// A task cancelled before it starts skips the work.
			Bitmap bitmap = isCancelled() ? null : processBitmap(params[0]);
			if (bitmap != null && mImageCache != null) {
				// Cached even if the view has moved on, so the next request for this key is served
				// at once.
				mImageCache.addBitmapToCache(mKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			// Skipped when the view was collected, or when it now holds another task's drawable or
			// an image.
			if (bitmap != null && imageView != null && getBitmapWorkerTask(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * The loading image, which also tells which task loads into its ImageView.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			// Weak, so the drawable does not keep a finished or cancelled task alive.
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
