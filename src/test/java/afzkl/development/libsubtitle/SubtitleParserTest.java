/*
 * Parses small subtitle files of each text format the detector recognises and checks the timed
 * lines they give. It also checks that a UTF-16 file's charset is found whether or not it is
 * named, and that subtitle tracks keep their fields through an Android Parcel. Each file is
 * written into a temporary folder, turned into tracks by SubtitleDetector, and parsed by a
 * SubtitleParser on the first track. The result is compared as a bracketed list of start-end text
 * entries in milliseconds.
 */
package afzkl.development.libsubtitle;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the given name, beside a video path, and expects exactly one
	 * track from the detector. The file name is the assertion message, so a failure names the
	 * format. Only d.mkv is actually created as a video.
	 */
	private String parseFile(String name, String text, String videoName) throws Exception {
		File file = Fixtures.write(new File(dir.getRoot(), name), text.getBytes("UTF-8"));
		String video = new File(dir.getRoot(), videoName).getPath();
		ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(file.getPath(), video);
		assertEquals(name, 1, tracks.size());
		return Fixtures.parse(new SubtitleParser(tracks.get(0)), "Auto Detect");
	}

	@Test
	public void eachTextFormatGivesTimedLines() throws Exception {
		// SubRip's last cue has no blank line after it; SubViewer has LF line ends.
		assertEquals("[1500-3000 Hello world, 4000-5000 Grüße]", parseFile("a.srt",
				"1\n00:00:01,500 --> 00:00:03,000\nHello {b}world{/b}\n\n2\n00:00:04,000 --> 00:00:05,000\nGrüße", "a.avi"));
		// Override tags in braces become HTML-like tags and \N becomes a line break; times are in
		// centiseconds, so 0:00:02.50 gives 2500.
		assertEquals("[1000-2500 Bold <i>Hi</i><br>There]", parseFile("b.ass", "[V4+ Styles]\n[Events]\n"
				+ "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,{\\b1}Bold{\\b0} {\\i1}Hi{\\i0}\\NThere\n", "b.avi"));
		// The comma inside 'Hello, world' must survive as part of the text, as the expected value
		// shows.
		assertEquals("[1000-2500 Hello, world]", parseFile("c.ssa", "[V4 Styles]\n[Events]\n"
				+ "Dialogue: Marked=0,0:00:01.00,0:00:02.50,Default,NTP,0000,0000,0000,,Hello, world\n", "c.avi"));
		// The frame rate comes from the video.
		Fixtures.mkv(new File(dir.getRoot(), "d.mkv"));
		// Times here are frame numbers: frame 25 ends at 1042 ms and frame 50 starts at 2085 ms,
		// about 41.7 ms a frame. A '|' splits the lines and a leading '/' italicises one.
		assertEquals("[0-1042 Hello<br><i>World</i>, 2085-3128 <b>Bold</b>]",
				parseFile("d.sub", "{0}{25}Hello|/World\n{50}{75}{y:b}Bold\n", "d.mkv"));
		// Bracketed times count tenths of a second: [10] is 1000 ms and [45] is 4500 ms.
		assertEquals("[1000-2500 Hello<br><i>World</i>, 3000-4500 <u>Under</u>]",
				parseFile("e.mpl", "[10][25]Hello|/World\n[30][45]{y:u}Under\n", "e.avi"));
		// Times are in hundredths: 00:00:13.43 gives 13430 ms, and [br] becomes a line break.
		assertEquals("[13430-15030 Hello<br>World]",
				parseFile("f.sub", "[SUBTITLE]\n00:00:13.43,00:00:15.03\nHello[br]World\n", "f.avi"));
		assertEquals("[1000-3000 <i>Hello<br>World</i>]",
				parseFile("g.psb", "{0:00:01}{0:00:03}{y:i}Hello|World\n", "g.avi"));
		// This format gives only start times: the first line ends at 2900, 100 ms before the
		// second starts at 3000, as the expected value shows.
		assertEquals("[1000-2900 Hello<br>World, 3000-5400 Second]",
				parseFile("h.txt", "0:00:01:Hello|World\n0:00:03:Second\n", "h.avi"));
		// The SYNC that holds only &nbsp; ends the Hello line at 3000 rather than adding an empty
		// line.
		assertEquals("[1000-3000 Hello]", parseFile("i.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>Hello\n"
				+ "<SYNC Start=3000><P Class=ENCC>&nbsp;\n</BODY></SAMI>", "i.avi"));
	}

	@Test
	public void charsetIsDetected() throws Exception {
		// The byte-order mark and the CRLF line ends are encoded as UTF-16LE, so with no charset
		// given the parser must work it out from the bytes.
		File file = Fixtures.write(new File(dir.getRoot(), "u.srt"),
				"\uFEFF1\r\n00:00:01,000 --> 00:00:02,000\r\nПривет\r\n\r\n".getBytes("UTF-16LE"));
		SubtitleTrack track = Fixtures.track(SubtitleParser.SUBTITLE_FORMAT_SUBRIP, file.getPath(), null);
		SubtitleParser parser = new SubtitleParser(track);
		// A null charset leaves detection to the parser; the same parser object is then parsed
		// again with the charset named.
		assertEquals("[1000-2000 Привет]", Fixtures.parse(parser, null));
		// Parsed again, with the charset given, into a new queue.
		assertEquals("[1000-2000 Привет]", Fixtures.parse(parser, "UTF-16LE"));
	}

	@Test
	public void tracksSurviveAParcel() {
		// One track has a file path and one a null path with codec data and a track number, so
		// both sets of fields pass through the parcel.
		SubtitleTrack external = Fixtures.track(0, "/v/a.srt", "/v/a.mkv");
		SubtitleTrack embedded = Fixtures.track(10, null, "/v/a.mkv");
		embedded.codecPrivateData = new byte[] { 1, 2 };
		embedded.trackNr = 3;
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		tracks.add(external);
		tracks.add(embedded);

		Parcel parcel = Parcel.obtain();
		parcel.writeTypedList(tracks);
		// The parcel must be rewound before reading; otherwise reading starts after the written
		// data.
		parcel.setDataPosition(0);
		ArrayList<SubtitleTrack> read = parcel.createTypedArrayList(SubtitleTrack.CREATOR);
		assertEquals("/v/a.srt", read.get(0).subtitlePath);
		assertEquals(10, read.get(1).subtitleFormat);
		assertEquals(3, read.get(1).trackNr);
		assertEquals(2, read.get(1).codecPrivateData.length);
	}
}
