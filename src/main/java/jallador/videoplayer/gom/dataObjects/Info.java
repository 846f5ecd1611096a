/*
 * Common metadata base extended by the movie, TV episode, TV show and video info classes.
 */
package jallador.videoplayer.gom.dataObjects;

import android.graphics.Bitmap;

public class Info {
	public String path;
	public String title;
	public Bitmap image;
	public String runtime;
	public long resumePosition;
	public boolean markedWatched;
}
