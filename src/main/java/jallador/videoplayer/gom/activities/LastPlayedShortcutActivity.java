package jallador.videoplayer.gom.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import jallador.videoplayer.gom.database.VideoTable;

/**
 * Resumes the most recently played video. Started as an activity (a home screen shortcut) it does
 * that and finishes; the media browser calls resumeLastVideo when the device is shaken.
 */
public class LastPlayedShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resumeLastVideo(this);
		// Finishes whether or not a video was found; this activity shows nothing itself.
		finish();
	}

	/**
	 * Plays the last played video from its resume position, unless it was watched to the end.
	 * 
	 * @return true if a video was found and started
	 */
	public static boolean resumeLastVideo(Context context) {
		Cursor c = VideoTable.getInstance(context.getApplicationContext()).queryLastPlayedVideo();
		if (c == null)
			return false;
		// Only the first row is used; a non-null cursor must hold at least one row.
		c.moveToFirst();
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(c.getString(c.getColumnIndex(VideoTable.COLUMN_PATH)));
		boolean watched = c.getInt(c.getColumnIndex(VideoTable.COLUMN_WATCHED)) == 1;
		int resume = c.getInt(c.getColumnIndex(VideoTable.COLUMN_RESUME));
		c.close();
		// A list of this single video, started at index 0 with its stored watched flag and resume
		// position.
		VideoPlayerActivity.playVideo(context, paths, 0, watched, resume);
		return true;
	}
}
