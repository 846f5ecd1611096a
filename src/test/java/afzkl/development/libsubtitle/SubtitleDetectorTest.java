/*
 * Checks that SubtitleDetector finds .srt and VobSub files that share a video's base name, along
 * with the tracks inside a Matroska video. It also checks that two detections on one detector each
 * report once.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SubtitleDetectorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void externalVobSubAndEmbeddedTracksOfAVideo() throws Exception {
		File video = Fixtures.mkv(dir.newFile("v.mkv"));
		Fixtures.write(dir.newFile("v.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n\n".getBytes());
		Fixtures.vobsub(dir.getRoot(), "v");
		Fixtures.write(dir.newFile("other.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n\n".getBytes());

		final ArrayList<String> found = new ArrayList<String>();
		SubtitleDetector detector = new SubtitleDetector(new SubtitleDetector.SubtitleDetectorListener() {
			public void onTracksDetected(ArrayList<SubtitleTrack> tracks) {
				ArrayList<String> names = new ArrayList<String>();
				for (SubtitleTrack t : tracks) {
					// An embedded track has no subtitle path, so its name is empty, which gives
					// the double space in "10  ger 3".
					names.add(t.subtitleFormat + " " + new File(t.subtitlePath == null ? "" : t.subtitlePath).getName()
							+ " " + t.languageCode + " " + t.trackNr);
				}
				found.add(names.toString());
			}

			public void onNoTracksDetected() {
				found.add("none");
			}
		});
		// A second detection, started while the first runs, gets a result of its own.
		detector.detectTracks(video.getPath());
		detector.detectTracks(dir.newFile("other.avi").getPath());
		// Waits up to 1000 * 5 ms for both results, idling the main looper so that posted
		// callbacks can run.
		for (int i = 0; i < 1000 && found.size() < 2; i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		// Sorting makes the check independent of which detection finishes first.
		Collections.sort(found);
		// other.srt is reported only for other.avi. v.idx gives both its tracks, en as 0 and de as
		// 1, and the mkv's ger track keeps number 3.
		assertEquals("[[0 other.srt null 0], [0 v.srt null 0, 9 v.idx en 0, 9 v.idx de 1, 10  ger 3]]",
				found.toString());
	}
}
