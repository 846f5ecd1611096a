/*
 * Runs MKVParser, SubtitleParser, DurationRetriver, FrameRateRetriever and MatroskaHeaderParser on
 * the file from Fixtures.mkv. It checks that missing or non-Matroska files give empty or unknown
 * results, and it checks language names from LangaugeUtils.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.libmedia.DurationRetriver;
import afzkl.development.libmedia.FrameRateRetriever;
import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.utils.LangaugeUtils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatroskaTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void subtitleTracksAndLinesOfAllClusters() throws Exception {
		File mkv = Fixtures.mkv(dir.newFile("a.mkv"));
		// Only subtitle track 3 is listed; video track 1 is not.
		ArrayList<SubtitleTrack> tracks = new MKVParser(mkv.getPath()).getSubtitleTracks();
		assertEquals(1, tracks.size());
		SubtitleTrack track = tracks.get(0);
		assertEquals(3, track.trackNr);
		assertEquals("S_TEXT/UTF8", track.codecID);
		assertEquals("German", LangaugeUtils.languageCodeToName(track.languageCode));

		track.videoPath = mkv.getPath();
		// Each start is the cluster time plus the block offset, and each end adds the block
		// duration: 1000 + 500 = 1500 to 3500, and 4000 + 0 = 4000 to 5000. The video block in the
		// second cluster gives no line.
		assertEquals("[1500-3500 Hi, 4000-5000 Bye]", Fixtures.parse(new SubtitleParser(track), null));
	}

	@Test
	public void durationFrameRateAndSubtitlesOfTheHeader() throws Exception {
		File mkv = Fixtures.mkv(dir.newFile("a.mkv"));
		assertEquals(5000, DurationRetriver.tryGetDuration(mkv));
		// The video track's default duration of 41708333 ns gives 1e9 / 41708333, about 23.976
		// frames a second.
		assertEquals(23.976, FrameRateRetriever.retrieveFrameRate(mkv), 0.001);
		MatroskaHeaderParser header = new MatroskaHeaderParser(mkv.getPath());
		header.readFile();
		assertTrue(header.hasSubtitles());
	}

	@Test
	public void unreadableFilesHaveNoDuration() throws Exception {
		File mkv = Fixtures.write(dir.newFile("b.mkv"), "not matroska".getBytes());
		assertEquals(DurationRetriver.DURATION_UNKNOWN, DurationRetriver.tryGetDuration(mkv));
		// A missing file gives a frame rate of -1, compared exactly, and an empty track list
		// rather than an exception.
		assertEquals(-1, FrameRateRetriever.retrieveFrameRate(new File(dir.getRoot(), "none.mkv")), 0);
		assertTrue(new MKVParser(new File(dir.getRoot(), "none.mkv").getPath()).getSubtitleTracks().isEmpty());
	}

	@Test
	public void languageCodesOfTwoAndThreeLetters() {
		assertEquals("English", LangaugeUtils.languageCodeToName("en"));
		assertEquals("French", LangaugeUtils.languageCodeToName("fra"));
		// Both three-letter codes map to the same name.
		assertEquals("French", LangaugeUtils.languageCodeToName("fre"));
		assertEquals("", LangaugeUtils.languageCodeToName(null));
	}
}
