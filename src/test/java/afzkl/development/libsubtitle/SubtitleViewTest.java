/*
 * Drives a SubtitleView against a VideoSurface backed by Robolectric's shadow player. It checks
 * that the view shows the line due at the player's position, follows a seek, and replaces its line
 * when started on another track. The shown text is read from the view's private line field and
 * polled while the main looper runs, because the expected line only appears after looper work and
 * time pass.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.libmedia.VideoSurface;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubtitleViewTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// The text on screen once the view shows <expected>, or what it shows after a while; with
	// null, what it shows now.
	private static String shownText(SubtitleView view, String expected) throws Exception {
		// Reflection reaches the private field, so renaming mTextLines in SubtitleView breaks this
		// helper.
		Field field = SubtitleView.class.getDeclaredField("mTextLines");
		field.setAccessible(true);
		String text = field.get(view) == null ? null : field.get(view).toString();
		// Polls at most 500 rounds of a 5 ms sleep and 10 ms of main-looper time. On timeout it
		// returns the last text seen, so the assertion shows what was really on screen.
		for (int i = 0; expected != null && i < 500 && !expected.equals(text); i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			Object lines = field.get(view);
			text = lines == null ? null : lines.toString();
		}
		return text;
	}

	@Test
	public void showsTheLineDueAtTheVideosPosition() throws Exception {
		File video = dir.newFile("v.mp4");
		File srt = Fixtures.write(dir.newFile("v.srt"),
				"1\n00:00:01,000 --> 00:00:03,000\nFirst\n\n2\n00:00:05,000 --> 00:00:06,000\nSecond\n".getBytes());
		// Without registered media info the shadow player cannot prepare the file; this gives it a
		// 10000 ms duration, which is checked below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

		Context context = RuntimeEnvironment.getApplication();
		VideoSurface surface = new VideoSurface(context);
		SubtitleView view = new SubtitleView(context);
		view.setMediaPlayer(surface);
		surface.setVideoPath(video.getPath());
		// 2000 ms falls inside the first cue, which runs from 1000 to 3000.
		surface.seekTo(2000);
		surface.start();
		ShadowLooper.idleMainLooper();
		assertTrue(surface.isPlaying());
		assertEquals(10000, surface.getDuration());

		view.start(SubtitleDetector.fileToSubtitleTracks(srt.getPath(), video.getPath()).get(0));
		assertEquals("First", shownText(view, "First"));

		// Both the player and the view are moved; 5500 lies inside the second cue, which runs from
		// 5000 to 6000.
		surface.seekTo(5500);
		view.seekTo(5500);
		assertEquals("Second", shownText(view, "Second"));

		// Another track: the old track's line goes at once and the new one's shows.
		File other = Fixtures.write(dir.newFile("v.ass"), ("[V4+ Styles]\n[Events]\n"
				+ "Dialogue: 0,0:00:05.00,0:00:09.00,Default,,0,0,0,,Other\n").getBytes());
		view.start(SubtitleDetector.fileToSubtitleTracks(other.getPath(), video.getPath()).get(0));
		// This reads the text at once, without waiting, so starting the new track must clear the
		// old line first. The new cue runs from 5000 to 9000, which covers the player's 5500
		// position.
		assertEquals(null, shownText(view, null));
		assertEquals("Other", shownText(view, "Other"));
	}
}
