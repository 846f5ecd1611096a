package jallador.videoplayer.gom.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jallador.videoplayer.gom.utils.DataFolderUtils;

/**
 * Loads a title's poster by its IMDb id: the file poster/<imdb id>.jpg that VideoIdentifier
 * saves, scaled down to about the poster size.
 */
public class ImagePosterLoader extends ImageWorker {

	public ImagePosterLoader(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// data is the IMDb id; the name must match the file saved under poster/.
		File poster = new File(DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS), data + ".jpg");
		return decodeSampledBitmapFromFile(poster.getPath(), mImageWidth, mImageHeight);
	}

	/**
	 * Decodes the image halved as often as it stays at least reqWidth x reqHeight (not at all
	 * when a size is 0). Returns null when the file is missing or not an image.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		if (!new File(filename).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads bounds only. For a file that is not an image, outWidth and outHeight
		// stay -1, so the loop below leaves the sample size at 1.
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = 1;
		// Example: a 1000x1500 image with 200x300 asked goes 1 -> 2 -> 4, then stops because
		// 1000/8 = 125 < 200. It decodes at 250x375.
		while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
