/*
 * Drives the image loaders under Robolectric: JPEGs are written where each loader reads them,
 * loadImage is called on a fresh ImageView, and the main looper is idled so the result reaches the
 * view. A loaded image shows as a plain BitmapDrawable; any other drawable counts as the loading
 * image. One test also checks that ImageCache is found again for the same activity and that its
 * memory limit evicts older posters.
 */
package jallador.videoplayer.gom.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jallador.videoplayer.gom.utils.ThumbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksAtOnce() {
		// Runs AsyncTask work inline on the calling thread, so loadImage has done its background
		// part before it returns and only posted main-thread work remains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Writes a blank bitmap of the given size as JPEG at quality 90, creating the parent folders
	 * first.
	 */
	private static File writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The loaded bitmap, or null while the view still shows the loading image. */
	private static Bitmap load(ImageWorker loader, Object data, ImageView view) {
		loader.loadImage(data, view);
		shadowOf(Looper.getMainLooper()).idle();
		Drawable d = view.getDrawable();
		// Exact class comparison rather than instanceof, so a subclass of BitmapDrawable counts as
		// no image.
		return d.getClass() == BitmapDrawable.class ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void posterAndThumbnailLoadScaledIntoTheView() throws IOException {
		File posters = context.getExternalFilesDir("poster");
		writeJpeg(new File(posters, "tt0133093.jpg"), 400, 600);
		ImagePosterLoader posterLoader = new ImagePosterLoader(context, 100, 150);
		// Halved twice, it is still at least 100 x 150
		assertEquals(100, load(posterLoader, "tt0133093", new ImageView(context)).getWidth());
		// A missing poster leaves the loading image, and the static decoder returns null for a
		// file that does not exist.
		assertNull(load(posterLoader, "tt0000000", new ImageView(context)));
		assertNull(ImagePosterLoader.decodeSampledBitmapFromFile(new File(posters, "tt0000000.jpg").getPath(), 100, 150));

		String video = "/sdcard/Movies/a.mkv";
		// Thumbnails are looked up by the md5 of the video path, not by its file name.
		writeJpeg(new File(context.getExternalFilesDir("thumbs"), ThumbUtils.md5(video) + ".jpg"), 96, 96);
		// The file and requested sizes are both 96 x 96, so the width comes back unchanged.
		assertEquals(96, load(new ImageThumbnailLoader(context, 96, 96), video, new ImageView(context)).getWidth());
	}

	@Test
	public void cacheIsKeptPerActivityAndServesLoadedImagesAtOnce() throws IOException {
		File posters = context.getExternalFilesDir("poster");
		writeJpeg(new File(posters, "tt1.jpg"), 100, 150);
		writeJpeg(new File(posters, "tt2.jpg"), 100, 150);
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(null);
		// 100 * 150 * 4 bytes is one 100 x 150 ARGB_8888 bitmap, so the memory cache holds one
		// poster at a time.
		params.memCacheSize = 100 * 150 * 4; // one poster
		ImageCache cache = ImageCache.findOrCreateCache(activity, params);
		// Idling lets any work posted by findOrCreateCache finish before the second lookup, which
		// must return the same cache for the same activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(cache, ImageCache.findOrCreateCache(activity, params));

		ImagePosterLoader loader = new ImagePosterLoader(activity, 100, 150);
		loader.setImageCache(cache);
		Bitmap first = load(loader, "tt1", new ImageView(context));
		ImageView again = new ImageView(context);
		// No idle here: the second view gets the bitmap from memory at once, the very object
		// loaded before.
		loader.loadImage("tt1", again);
		assertSame(first, ((BitmapDrawable) again.getDrawable()).getBitmap());
		// A second poster pushes the first one out
		load(loader, "tt2", new ImageView(context));
		// tt1 was evicted when tt2 was added, as the cache fits only one.
		assertNull(cache.getBitmapFromMemCache("tt1"));
	}

	@Test
	public void downloaderShowsTheCoverOfItsUrl() throws IOException {
		File cover = writeJpeg(new File(context.getCacheDir(), "cover.jpg"), 200, 300);
		ImagePosterDownloader loader = new ImagePosterDownloader(context, 100, 150);
		// The data is a pair of URL and IMDb id; a file URI lets the download path read a local
		// JPEG, and a null URL leaves the loading image.
		assertNotNull(load(loader, new String[] { cover.toURI().toString(), "tt3" }, new ImageView(context)));
		assertNull(load(loader, new String[] { null, "tt4" }, new ImageView(context)));
	}
}
