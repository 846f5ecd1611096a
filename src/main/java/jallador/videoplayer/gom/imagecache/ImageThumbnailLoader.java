package jallador.videoplayer.gom.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import jallador.videoplayer.gom.utils.ThumbUtils;

/**
 * Loads a video's thumbnail by the video's path. ThumbUtils makes the thumbnail on first use and
 * keeps it in the thumbs folder.
 */
public class ImageThumbnailLoader extends ImageWorker {

	public ImageThumbnailLoader(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// This runs on the worker thread, so making a missing thumbnail here keeps the UI thread
		// free.
		String thumb = ThumbUtils.getVideoThumbnailPath((String) data, mContext).getPath();
		return ImagePosterLoader.decodeSampledBitmapFromFile(thumb, mImageWidth, mImageHeight);
	}
}
