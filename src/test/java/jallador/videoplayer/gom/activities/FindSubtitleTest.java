/*
 * Finds a subtitle for a scanned movie and saves it beside the video, on a phone through
 * FindSubtitleActivity and on a tablet through the browser's fragment. Each test calls
 * JobSteps.start to rebuild the database singletons and then writes and scans its videos. Results
 * load in the background, so the steps poll the main looper until the expected text or dialog
 * shows.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.JobSteps.button;
import static jallador.videoplayer.gom.activities.JobSteps.dialog;
import static jallador.videoplayer.gom.activities.JobSteps.message;
import static jallador.videoplayer.gom.activities.JobSteps.screen;
import static jallador.videoplayer.gom.activities.JobSteps.tap;
import static jallador.videoplayer.gom.activities.JobSteps.texts;
import static jallador.videoplayer.gom.activities.JobSteps.waitFor;
import static jallador.videoplayer.gom.activities.JobSteps.waitForDialog;
import static jallador.videoplayer.gom.activities.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jallador.videoplayer.gom.R;

/** Finding a subtitle on the stand-in subtitle sites and saving it beside the video. */
@RunWith(RobolectricTestRunner.class)
public class FindSubtitleTest {

	/**
	 * Each test writes its videos into a new folder, which is also where the subtitle file is
	 * saved.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// The key is a system property, so it is cleared to keep it out of later tests.
		System.clearProperty("tmdb.api.key");
	}

	@Test
	public void phoneSavesThePickedFileOfAnArchiveBesideTheVideoAndWarnsBeforeReplacingIt() throws Exception {
		JobSteps.start();
		// Set after start and before the activity opens, so the search can read it.
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		File movie = JobSteps.video(tmp.getRoot(), "Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		JobSteps.scan(tmp.getRoot());

		// The library's title finds every release of it in every language.
		Intent i = new Intent().putExtra("path", movie.getAbsolutePath());
		View screen = screen(Robolectric.buildActivity(FindSubtitleActivity.class, i).setup().get());
		// Swedish is the last result expected, so once it shows, the whole list has loaded.
		waitForText(screen, "Swedish");
		// The release that matches the file name comes first, followed by the DVDRip in English
		// and then in Swedish.
		assertTrue(texts(screen).startsWith("Harbour.Lights.1998.720p.BluRay.x264-GRP\nEnglish\n"
				+ "Harbour.Lights.1998.DVDRip.XviD-GRP\nEnglish\nHarbour.Lights.1998.DVDRip.XviD-GRP\nSwedish\n"));

		// A release on two discs: its archive holds two files and the user picks one.
		tap(screen, "Harbour.Lights.1998.DVDRip.XviD-GRP");
		// Confirms the download. This release's archive holds two files, so a chooser follows.
		button(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("Choose a subtitle file");
		tap(dialog(), "Harbour.Lights.1998.DVDRip.XviD-GRP.cd2.srt");
		// The subtitle takes the video's base name with .srt, not the name of the archive entry.
		File srt = new File(tmp.getRoot(), "Harbour.Lights.1998.720p.BluRay.x264-GRP.srt");
		// The chosen entry's content is compared exactly, including CRLF line ends.
		assertEquals("1\r\n00:01:02,000 --> 00:01:05,000\r\nEvery letter came back.\r\n", FileUtils.readFileToString(srt));

		tap(screen, "Harbour.Lights.1998.720p.BluRay.x264-GRP");
		button(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("A subtitle for this video already exists. Replace it?");
		// A second download onto the same name asks first; confirming replaces the file's content.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(FileUtils.readFileToString(srt).contains("The lamp has to be lit by dusk."));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletSearchesInTheLanguageItsSpinnerShowsAndOtherSitesAskForPro() throws Exception {
		JobSteps.start();
		File movie = JobSteps.video(tmp.getRoot(), "Harbour.Lights.1998.DVDRip.XviD-GRP.avi");
		MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
		// Opens the find-subtitle fragment inside the browser for this file.
		activity.setFindSubtitleFragmentVisible(movie.getAbsolutePath(), true);
		View screen = screen(activity);
		waitForText(screen, "Swedish");

		Spinner language = (Spinner) screen.findViewById(R.id.spinner_language);
		// Selects by label; if the label appeared twice, the last match would win.
		for (int i = 0; i < language.getCount(); i++)
			if (language.getItemAtPosition(i).equals("Swedish"))
				language.setSelection(i);
		// Changing the language runs the search again, so the test waits until no English row
		// remains.
		waitFor(() -> !texts(screen).contains("English") && texts(screen).contains("XviD-GRP\nSwedish\n"));

		Spinner site = (Spinner) screen.findViewById(R.id.spinner_site);
		site.setSelection(1);
		waitForDialog("Searching other subtitle sites is a Pro feature.");
		// Picking another site shows the Pro dialog and sets the spinner back to 0.
		assertEquals(0, site.getSelectedItemPosition());
	}
}
