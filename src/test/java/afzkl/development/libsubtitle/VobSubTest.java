/*
 * Detects the tracks of a VobSub index written by the fixtures, then parses the second track and
 * decodes its one picture. It checks the track's language, default flag and height, the line's
 * timing, and the colours of chosen pixels.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;

import afzkl.development.libsubtitle.parser.VobSubParser;
import afzkl.development.libsubtitle.vobsub.VobSubLine;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VobSubTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void timedLinesAndTheirPictures() throws Exception {
		File idx = Fixtures.vobsub(dir.getRoot(), "a");
		ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(idx.getPath(), null);
		assertEquals(2, tracks.size());
		SubtitleTrack track = tracks.get(1);
		assertEquals("de", track.languageCode);
		assertEquals(true, track.defaultTrack);
		assertEquals(576, track.originalHeight);

		SubtitleParser parser = new SubtitleParser(track);
		// A picture line carries no text, so nothing follows the times.
		assertEquals("[1000-3002 ]", Fixtures.parse(parser, null));
		VobSubParser vobsub = (VobSubParser) parser.getSubParser();
		// The widest width matches the 4-pixel width of the picture decoded below.
		assertEquals(4, vobsub.getWidestImageWidth());

		Bitmap picture = vobsub.decodeFrame(new VobSubLine(1000, 3002, 0));
		assertEquals(4, picture.getWidth());
		assertEquals(2, picture.getHeight());
		// getPixel returns ARGB, so these are opaque red, green and blue at the given x and y.
		assertEquals(0xFFFF0000, picture.getPixel(3, 0));
		assertEquals(0xFF00FF00, picture.getPixel(1, 1));
		assertEquals(0xFF0000FF, picture.getPixel(2, 1));
	}
}
