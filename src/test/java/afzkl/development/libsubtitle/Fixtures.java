package afzkl.development.libsubtitle;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * Files the tests write byte by byte, and a parse that waits for the parser's thread.
 */
public class Fixtures {

	public static File write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	public static byte[] bytes(long... values) {
		byte[] b = new byte[values.length];
		// Only the low 8 bits of each value are kept, so values like 0xBA need no cast.
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return b;
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	// The value in as few big endian bytes as it takes.
	public static byte[] be(long value) {
		// be(1000) gives 03 E8 and be(0) a single zero byte. A negative value takes all 8 bytes.
		int n = 1;
		while (n < 8 && value >>> (8 * n) != 0) n++;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (value >>> (8 * (n - 1 - i)));
		return b;
	}

	/** An EBML element: id, size as a 1 or 2 byte vint, data. */
	public static byte[] el(long id, byte[]... data) {
		byte[] body = cat(data);
		// One byte, 0x80 | length, covers lengths up to 126, since 0xFF is EBML's unknown size.
		// Two bytes, 0x40 | high part then the low part, cover lengths up to 16383: 200 gives 40
		// C8. Longer bodies do not fit.
		byte[] size = body.length < 127 ? bytes(0x80 | body.length) : bytes(0x40 | body.length >> 8, body.length);
		return cat(be(id), size, body);
	}

	public static byte[] block(int track, int time, String text) {
		// The track number is a one byte vint, so it must be below 127. Then come a 16 bit time
		// relative to the cluster's, a flags byte 0 and the text.
		return el(0xA1, bytes(0x80 | track, time >> 8, time, 0), text.getBytes());
	}

	/**
	 * Matroska with a video track (1) of 23.976 fps and a subtitle track (3, "ger"), 5 s long, in
	 * two clusters: 1000 + 500 "Hi" for 2000, then 4000 "Bye" for 1000 after a video block.
	 */
	public static File mkv(File file) throws IOException {
		// Block times add to their cluster's: "Hi" at 1000 + 500 = 1500 ends at 3500, and "Bye" at
		// 4000 + 0 ends at 5000. The duration is a double, so its bits take all 8 bytes.
		return write(file, cat(el(0x1A45DFA3, el(0x4282, "matroska".getBytes())),
				el(0x18538067,
						el(0x1549A966, el(0x2AD7B1, be(1000000)), el(0x4489, be(Double.doubleToLongBits(5000.0)))),
						el(0x1654AE6B,
								el(0xAE, el(0xD7, be(1)), el(0x83, be(1)), el(0x23E383, be(41708333)),
										el(0x86, "V_MPEG4/ISO/AVC".getBytes())),
								el(0xAE, el(0xD7, be(3)), el(0x83, be(0x11)), el(0x86, "S_TEXT/UTF8".getBytes()),
										el(0x22B59C, "ger".getBytes()))),
						el(0x1F43B675, el(0xE7, be(1000)), el(0xA0, block(3, 500, "Hi"), el(0x9B, be(2000)))),
						el(0x1F43B675, el(0xE7, be(4000)), el(0xA0, block(1, 0, "frame")),
								el(0xA0, block(3, 0, "Bye"), el(0x9B, be(1000)))))));
	}

	private static byte[] pack() {
		return bytes(0, 0, 1, 0xBA, 0x44, 0, 4, 0, 4, 1, 1, 0x89, 0xC3, 0xF8);
	}

	// A private stream 1 packet of sub stream 0x21 (track 1), with a PTS.
	private static byte[] pes(byte[] payload) {
		// Counts the bytes after the length field: 3 header bytes, 5 of PTS, 1 sub stream byte,
		// then the payload.
		int length = 3 + 5 + 1 + payload.length;
		return cat(bytes(0, 0, 1, 0xBD, length >> 8, length, 0x81, 0x80, 5, 0x21, 0, 1, 0, 1, 0x21), payload);
	}

	/**
	 * VobSub with tracks "en" (0) and "de" (1, the default) of one picture each; the picture of "de" at
	 * 1000 ms is 4x2 at (10, 20): line 0 is value 1, line 1 is values 2, 2, 3, 3. Shown from its
	 * start to 176 * 1024 / 90 ms. It is split over two packs, with another stream between.
	 */
	public static File vobsub(File dir, String name) throws IOException {
		byte[] spu = bytes(0, 36, 0, 6, 0x11, 0xAB,
				0, 0, 0, 30, 0x01, 0x03, 0x32, 0x10, 0x04, 0xFF, 0xF0,
				0x05, 0x00, 0xA0, 0x0D, 0x01, 0x40, 0x15, 0x06, 0, 4, 0, 5, 0xFF,
				0, 0xB0, 0, 30, 0x02, 0xFF);
		// 20 + 16 covers all 36 bytes of spu; resizing spu means changing both.
		byte[] first = new byte[20], second = new byte[16];
		System.arraycopy(spu, 0, first, 0, 20);
		System.arraycopy(spu, 20, second, 0, 16);
		// Its length field, 10, counts the 10 bytes that follow it.
		byte[] other = bytes(0, 0, 1, 0xBD, 0, 10, 0x81, 0, 0, 0x20, 0, 0, 0, 0, 0, 0);
		write(new File(dir, name + ".sub"), cat(pack(), pes(first), other, pack(), pes(second)));
		return write(new File(dir, name + ".idx"), ("size: 720x576\n"
				+ "palette: 000000, ff0000, 00ff00, 0000ff\nlangidx: 1\n"
				+ "id: en, index: 0\ntimestamp: 00:00:09:000, filepos: 000000000\n"
				+ "id: de, index: 1\ntimestamp: 00:00:01:000, filepos: 000000000\n").getBytes());
	}

	public static SubtitleTrack track(int format, String subtitlePath, String videoPath) {
		SubtitleTrack track = new SubtitleTrack();
		track.subtitleFormat = format;
		track.subtitlePath = subtitlePath;
		track.videoPath = videoPath;
		return track;
	}

	/**
	 * Parses the track and returns its lines as "start-end text", once the parser has finished.
	 */
	public static String parse(SubtitleParser parser, String charset) throws InterruptedException {
		// One-element arrays, because the listener cannot assign this method's locals.
		final boolean[] finished = { false };
		final SubtitleQueue[] queue = { null };
		parser.setParserEventListener(new SubtitleParser.ParserEventListener() {
			public void onStartDisplayer(SubtitleQueue q) {
				queue[0] = q;
			}

			public void onParserFinished(boolean cancelled) {
				finished[0] = true;
			}

			public void onErrorOccured(Exception e) {
				throw new AssertionError(e);
			}
		});
		parser.start(charset);
		// Waits up to 1000 rounds of 5 ms, about 5 s, running what was posted to the main looper
		// each round.
		for (int i = 0; i < 1000 && !finished[0]; i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(finished[0]);
		List<String> lines = new ArrayList<String>();
		// With no queue delivered, the result is "[]".
		for (int i = 0; queue[0] != null && i < queue[0].size(); i++) {
			SubtitleLine l = queue[0].getLine(i);
			lines.add(l.startTime + "-" + l.endTime + " " + l.subtitleLines);
		}
		return lines.toString();
	}
}
