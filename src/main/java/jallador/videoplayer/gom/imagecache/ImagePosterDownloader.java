package jallador.videoplayer.gom.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import jallador.videoplayer.gom.utils.DataFolderUtils;

/**
 * Loads a search result's cover; the data is {cover URL, IMDb id}. The download is kept in the
 * cache folder as <imdb id>.jpg, and the IMDb id is the memory cache key. Without a URL the
 * loading image stays.
 */
public class ImagePosterDownloader extends ImageWorker {
	private static final int TIMEOUT_MS = 15000;

	public ImagePosterDownloader(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected String getCacheKey(Object data) {
		// Index 1 is the IMDb id. String.valueOf turns a null id into the key "null".
		return String.valueOf(((String[]) data)[1]);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String[] cover = (String[]) data;
		if (cover[0] == null) {
			return null;
		}
		File file = new File(DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_CACHE), cover[1] + ".jpg");
		// A file that is already present is reused, with no download.
		if (!file.exists()) {
			try {
				// Allows 15 s for connecting and 15 s for reading.
				FileUtils.copyURLToFile(new URL(cover[0]), file, TIMEOUT_MS, TIMEOUT_MS);
			} catch (IOException e) {
				e.printStackTrace();
				// A partial download is removed so it is not taken for a cached cover next time.
				file.delete();
				return null;
			}
		}
		Bitmap bitmap = ImagePosterLoader.decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
		if (bitmap == null) {
			// Not an image: dropped so the next load downloads it again
			file.delete();
		}
		return bitmap;
	}
}
