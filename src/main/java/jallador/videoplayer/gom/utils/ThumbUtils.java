/*
 * Keeps a cache of video thumbnails in the app's thumbs folder, one JPEG per video. Each file is
 * named by the MD5 of the video path, so a given path always maps to the same file.
 * getVideoThumbnailPath creates the thumbnail on first request and loadVideoThumbnail decodes it.
 * Rename and delete keep the cache in step when a video is moved or removed.
 */
package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ThumbUtils {
	public static void saveVideoThumbnail(String videoPath,Context appContext){
		// MINI_KIND is the smaller media-store thumbnail size; a null result, for example for an
		// unreadable video, means nothing is written.
		Bitmap mThumb = ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Video.Thumbnails.MINI_KIND);
		if (mThumb != null){
			File mCacheFolder = DataFolderUtils.getExternalFilesDirectory(appContext,DataFolderUtils.TYPE_THUMBNAILS);
			try {
				FileOutputStream sOut = new FileOutputStream(new File(mCacheFolder,md5(videoPath)+".jpg"));
				mThumb.compress(Bitmap.CompressFormat.JPEG,100, sOut);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	public static Bitmap loadVideoThumbnail(String videoPath,Context appContext){
		File path = getVideoThumbnailPath(videoPath,appContext);
		return BitmapFactory.decodeFile(path.getPath());
	}
	
	public static File getVideoThumbnailPath(String videoPath,Context appContext){
		File mCacheFolder = DataFolderUtils.getExternalFilesDirectory(appContext,DataFolderUtils.TYPE_THUMBNAILS);
		File mThumb = new File(mCacheFolder,md5(videoPath)+".jpg");
		// The file is returned even if creation failed; it then still doesn't exist, and the
		// decode in loadVideoThumbnail returns null.
		if (!mThumb.exists())
			saveVideoThumbnail(videoPath, appContext);
		return mThumb;
	}
	
	public static boolean renameThumbnail(Context appContext,String oldVideoPath,String newVideoPath){
		File mCacheFolder = DataFolderUtils.getExternalFilesDirectory(appContext,DataFolderUtils.TYPE_THUMBNAILS);
		File mThumb = new File(mCacheFolder,md5(oldVideoPath)+".jpg");
		boolean rename = false;
		if (mThumb.exists()){
			File mNewThumb = new File(mCacheFolder,md5(newVideoPath)+".jpg");
			// If no old thumbnail exists, false is returned and nothing is touched.
			rename = mThumb.renameTo(mNewThumb);
		}
		return rename;
	}
	
	public static boolean deleteThumbnail(String videoPath,Context appContext){
		File mCacheFolder = DataFolderUtils.getExternalFilesDirectory(appContext,DataFolderUtils.TYPE_THUMBNAILS);
		File mThumb = new File(mCacheFolder,md5(videoPath)+".jpg");
		if (mThumb.exists()){
			return mThumb.delete();
		}
		return false;
	}
	
	/**
	 * Calcola MD5 di una stringa di testo
	 * 
	 * @param s Input
	 * @return Stringa md5
	 */
	public final static String md5(final String s) {
		try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // getBytes encodes with the platform default charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        
	        return hexString.toString();
        } catch (NoSuchAlgorithmException e) {        
	        e.printStackTrace();
        }
		// Reached only when MD5 is unavailable, and every path then maps to the same name.
		return "";
	}
}
