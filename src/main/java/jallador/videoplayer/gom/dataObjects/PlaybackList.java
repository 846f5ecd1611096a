/*
 * Holds a list of path strings and an int position.
 */
package jallador.videoplayer.gom.dataObjects;

import java.util.ArrayList;

public class PlaybackList {
	public ArrayList<String> mPaths;
	public int mPosition;
}
