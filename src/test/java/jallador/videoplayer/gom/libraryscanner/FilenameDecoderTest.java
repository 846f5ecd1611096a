/*
 * Checks FilenameDecoder's static calls on typical release names: per the expected values,
 * decodeFilename drops the year or episode marker with the tags after it and turns dots into
 * spaces, and decodeSeasonEpisode returns {season, episode} or null.
 */
package jallador.videoplayer.gom.libraryscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilenameDecoderTest {

	@Test
	public void sceneMovieLosesKeywordsAndYear() {
		String name = "The.Matrix.1999.720p.BluRay.x264-SiNNERS";
		assertEquals("The Matrix", FilenameDecoder.decodeFilename(name));
		assertFalse(FilenameDecoder.isProbablyTVShow(name));
		// No episode marker, so null rather than an empty array.
		assertNull(FilenameDecoder.decodeSeasonEpisode(name));
	}

	@Test
	public void episodeMarkersGiveShowSeasonAndEpisode() {
		String got = "Game.of.Thrones.S01E02.720p.HDTV.x264-CTU";
		assertTrue(FilenameDecoder.isProbablyTVShow(got));
		assertEquals("Game of Thrones", FilenameDecoder.decodeFilename(got));
		assertArrayEquals(new int[] { 1, 2 }, FilenameDecoder.decodeSeasonEpisode(got));

		String lost = "Lost.1x02.HDTV.XviD-LOL";
		assertEquals("Lost", FilenameDecoder.decodeFilename(lost));
		// The 1x02 form gives the same {1, 2} as S01E02.
		assertArrayEquals(new int[] { 1, 2 }, FilenameDecoder.decodeSeasonEpisode(lost));
	}

	@Test
	public void nameWithoutPatternStaysAsGiven() {
		// Without dots or release tags the name is returned unchanged, bracketed year included.
		assertEquals("Avatar (2009)", FilenameDecoder.decodeFilename("Avatar (2009)"));
		assertFalse(FilenameDecoder.isProbablyTVShow("Avatar (2009)"));
	}
}
