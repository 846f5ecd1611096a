/*
 * Builds a playlist from the browser's lists and then works it in PlaylistActivity, opened from
 * the intent the Playlists menu started. The playlist is played, dragged into a new order, cut
 * down by one entry, renamed and deleted. At the end the test checks the play-count and added
 * tabs. Library's helpers settle the looper after each step, so every check sees the lists as the
 * database left them.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;

/** Playlists (job 9 of the media browser): made from the lists, then played, reordered and removed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Drags the first row by its handle down onto the third. */
	private static void dragFirstOntoThird(ListView list) {
		View first = list.getChildAt(0), third = list.getChildAt(2);
		View handle = first.findViewById(R.id.item_drag_handle);
		int[] at = new int[2], of = new int[2];
		list.getLocationInWindow(at);
		handle.getLocationInWindow(of);
		// The x position is the centre of the drag handle, in the list's own coordinates: the
		// handle's window position minus the list's.
		float x = of[0] - at[0] + handle.getWidth() / 2f;
		// The midpoint of the first row and of the third; DOWN uses the first, while MOVE and UP
		// both use the third.
		float[] ys = { first.getTop() + first.getHeight() / 2f, third.getTop() + third.getHeight() / 2f };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// The events are stamped 0, 50 and 100 ms apart so they read as one gesture.
			MotionEvent e = MotionEvent.obtain(0, i * 50, actions[i], x, ys[i == 0 ? 0 : 1], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		settle(300);
	}

	@Test
	public void playlistsAreMadePlayedReorderedRenamedAndRemoved() throws Exception {
		File lib = library(tmp.getRoot());
		identify(lib);
		MediaBrowserActivity a = browser();
		// The long press opens the list's choice action mode with Harbour Lights checked, and the
		// plain tap then adds The Glass Orchard.
		tap(a, "Harbour Lights", true);
		tap(a, "The Glass Orchard");
		action(a, "Add to playlist");
		tap(a, "Make a new playlist");
		// The name dialog opens already filled with the default name.
		assertEquals("New playlist 1", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.input)).getText().toString());
		tap(a, "OK");
		tap(a, "Multiplicity of Rooms", true);
		action(a, "Add to playlist");
		// Picking the existing playlist appends the third movie after the first two.
		tap(a, "New playlist 1");

		menu(a, "Playlists");
		PlaylistActivity p = (PlaylistActivity) next();
		// Navigation item 3 shows the playlist's entries, as the order check that follows
		// confirms.
		p.getSupportActionBar().setSelectedNavigationItem(3);
		settle(800);
		order(screen(p), "Harbour Lights", "The Glass Orchard", "Multiplicity of Rooms");
		tap(p, "The Glass Orchard");
		Intent play = started();
		assertEquals(3, play.getStringArrayListExtra("video_paths").size());
		// The player starts at index 1, The Glass Orchard's place among the three entries.
		assertEquals(1, play.getIntExtra("index_start", -1));
		assertTrue(play.getBooleanExtra("is_playlist", false));

		dragFirstOntoThird((ListView) p.findViewById(android.R.id.list));
		order(screen(p), "The Glass Orchard", "Multiplicity of Rooms", "Harbour Lights");
		tap(p, "Multiplicity of Rooms", true);
		action(p, "Delete");
		settle(800);
		p.getSupportActionBar().setSelectedNavigationItem(0);
		// Switching to another tab and back rebuilds the list from the table, so the check reads
		// the stored order and not the adapter's.
		p.getSupportActionBar().setSelectedNavigationItem(3);
		settle(800);
		order(screen(p), "The Glass Orchard", "Harbour Lights");
		assertFalse("the table keeps the new order without the removed entry", screen(p).contains("Multiplicity of Rooms"));

		menu(p, "Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.input)).setText("Favourites");
		tap(p, "OK");
		settle(800);
		assertTrue(screen(p).contains("Favourites\n"));
		menu(p, "Delete");
		tap(p, "Yes");
		settle(800);
		assertFalse(screen(p).contains("Favourites\n"));

		VideoTable videos = VideoTable.getInstance(app());
		videos.updateLastPlayedAndPlayCount(new File(lib, "Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv").getPath());
		videos.updateLastPlayedAndPlayCount(new File(lib, "Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi").getPath());
		videos.updateLastPlayedAndPlayCount(new File(lib, "Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi").getPath());
		p.getSupportActionBar().setSelectedNavigationItem(1);
		settle(800);
		String s = screen(p);
		// Two plays put Harbour Lights ahead of The Glass Orchard's single play on tab 1.
		order(s, "Harbour Lights", "Play count: 2", "The Glass Orchard", "Play count: 1");
		p.getSupportActionBar().setSelectedNavigationItem(2);
		settle(800);
		s = screen(p);
		assertTrue(s, s.contains("Added:") && s.contains("Northern Station s01e02") && s.contains("Birthday"));
	}
}
