/*
 * Identifies scanned videos by hand through IdentifyVideoActivity on a phone and through the
 * browser's fragment on a tablet, checking the result in table_videos with JobSteps.row. Each test
 * calls JobSteps.start, writes its videos and scans them, then opens the identify screen for a
 * path and waits on the main looper for the lookup's matches. A pick is written to the video's row
 * in the background. The phone test therefore waits for a toast or for the row to change before it
 * compares. It also switches the lookup service off through a static flag, restoring the flag in a
 * finally block.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.JobSteps.button;
import static jallador.videoplayer.gom.activities.JobSteps.dialog;
import static jallador.videoplayer.gom.activities.JobSteps.find;
import static jallador.videoplayer.gom.activities.JobSteps.row;
import static jallador.videoplayer.gom.activities.JobSteps.screen;
import static jallador.videoplayer.gom.activities.JobSteps.tap;
import static jallador.videoplayer.gom.activities.JobSteps.waitFor;
import static jallador.videoplayer.gom.activities.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jallador.videoplayer.gom.R;
import standin.LookupServices;

/** Identifying a video by hand against the stand-in lookup services, on a phone and a tablet. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyVideoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the identify screen for a path, runs it up to resume, and returns its decor view for
	 * text searches.
	 */
	private static View identify(File video) {
		Intent i = new Intent().putExtra("path", video.getAbsolutePath());
		return screen(Robolectric.buildActivity(IdentifyVideoActivity.class, i).setup().get());
	}

	@Test
	public void phoneIdentifiesAMovieAnEpisodeThroughThePickersAndAPlainVideo() throws Exception {
		JobSteps.start();
		File movie = JobSteps.video(tmp.getRoot(), "Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		File show = JobSteps.video(tmp.getRoot(), "Northern.Station-GRP.avi");
		JobSteps.scan(tmp.getRoot());
		// The name cannot be matched at scan time, so the row is a plain video (type 2) with
		// season and episode -1; its null ids print as "null".
		assertEquals("Northern.Station-GRP|2|-1|-1|null|null", row(show));

		// The decoded file name finds two movies, each shown with its cover.
		View screen = identify(movie);
		waitForText(screen, "Harbour Lights Return");
		View row = find(screen, "Harbour Lights");
		// Climbs from the title text to the list row, where the cover's icon lives.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ImageView cover = (ImageView) row.findViewById(android.R.id.icon);
		// Covers load after the rows appear, hence the wait.
		waitFor(() -> cover.getDrawable().getClass() == BitmapDrawable.class);
		tap(screen, "Harbour Lights");
		waitFor(() -> "Video identified".equals(ShadowToast.getTextOfLatestToast()));
		// A movie pick stores type 0 with the movie's id and no episode id.
		assertEquals("Harbour Lights|0|0|0|tt0900001|null", row(movie));

		// The name holds no season and episode: the pickers ask, starting at s01 e01.
		screen = identify(show);
		waitForText(screen, "Northern Station (TV series)");
		tap(screen, "Northern Station (TV series)");
		NumberPicker episode = (NumberPicker) dialog().findViewById(R.id.numberpicker_2);
		// The name holds no season or episode, so both pickers start at 1.
		assertEquals(1, episode.getValue());
		episode.setValue(2);
		button(AlertDialog.BUTTON_POSITIVE);
		// The row is written in the background; the test waits for the new title before it checks
		// the other fields.
		waitFor(() -> row(show).startsWith("Northern Station|1|"));
		// Season 1 and the picked episode 2 are stored, along with both the show's id and the
		// episode's id.
		assertEquals("Northern Station|1|1|2|tt0900100|tt0900102", row(show));

		screen = identify(movie);
		tap(screen, "Keep it as a plain video");
		// As a plain video, the title returns to the file name and both ids become empty strings
		// rather than null.
		assertEquals("Harbour.Lights.1998.720p.BluRay.x264-GRP|2|0|0||", row(movie));

		// A search that can't reach the service says so, instead of showing no matches.
		LookupServices.reachable = false;
		try {
			identify(movie);
			waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Identification failed: "));
		} finally {
			LookupServices.reachable = true;
		}
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletOverlaySearchesWhatTheUserTypesAndCloses() throws Exception {
		JobSteps.start();
		File movie = JobSteps.video(tmp.getRoot(), "Harbour.Lights.Return.DVDRip-GRP.avi");
		JobSteps.scan(tmp.getRoot());
		MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
		// Opens the identify fragment inside the tablet browser for this file.
		activity.setIndetifyVideoFragmentVisible(movie.getAbsolutePath(), true);
		View screen = screen(activity);
		// The year 2004 belongs to a match found for the decoded name, so once it shows, the first
		// search has finished.
		waitForText(screen, "2004");

		SearchView search = (SearchView) screen.findViewById(R.id.search_view);
		// The search box starts from the decoded file name.
		assertEquals("Harbour Lights Return", search.getQuery().toString());
		// Passing true submits the query, which starts a new search.
		search.setQuery("Glass Orchard", true);
		waitForText(screen, "The Glass Orchard");
		tap(screen, "The Glass Orchard");
		waitFor(() -> row(movie).startsWith("The Glass Orchard|0|"));

		tap(screen, "Close");
		// Closing removes the fragment, so looking up its tag gives null.
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("identify_video"));
	}
}
