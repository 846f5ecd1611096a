/*
 * Returns per-type subfolders of the app's external files area. It first makes sure a .nomedia
 * marker exists at that area's root, so media scanners skip the app's thumbnails, posters and
 * other files.
 */
package jallador.videoplayer.gom.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class DataFolderUtils {
	public static String TYPE_THUMBNAILS = "thumbs";
	public static String TYPE_CACHE = "cache";
	public static String TYPE_POSTERS = "poster";
	public static String TYPE_SUBTITLES = "subtitles";
	
	public static File getExternalFilesDirectory(Context context,String type){
		// Runs on every lookup. Once the marker exists, the call only checks for it and returns
		// false.
		createNoMediaFile(context);
		return context.getExternalFilesDir(type);
	}
	
	/**
	 * Create a .nomedia file to exclude the application's data folder
	 * from Media Scan
	 */
	private static boolean createNoMediaFile(Context context){
		File nomedia = new File(context.getExternalFilesDir(""), ".nomedia");
		if (!nomedia.exists()){
			try {
				return nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
