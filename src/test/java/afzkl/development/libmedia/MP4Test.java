/*
 * Builds MP4 files atom by atom and checks the duration and frame rate that DurationRetriver and
 * FrameRateRetriever read from them. It also checks that reading the duration of a non-MP4 file
 * leaves no extra file descriptors open.
 */
package afzkl.development.libmedia;

import static afzkl.development.libsubtitle.Fixtures.bytes;
import static afzkl.development.libsubtitle.Fixtures.cat;
import static org.junit.Assert.assertEquals;

import afzkl.development.libsubtitle.Fixtures;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MP4Test {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values) b.putInt(v);
		return b.array();
	}

	private static byte[] atom(String type, byte[]... body) {
		byte[] data = cat(body);
		// Each atom is a 4-byte big-endian size that counts its own 8-byte header, then the
		// 4-letter type, then the body.
		return cat(ints(8 + data.length), type.getBytes(), data);
	}

	private static byte[] trak(String handler, int width, int height, int samples) {
		// tkhd holds width and height as 16.16 fixed point after 80 zero bytes. The third int of
		// stsz is the sample count.
		return atom("trak", atom("tkhd", new byte[80], ints(width << 16, height << 16)),
				atom("mdia", atom("hdlr", ints(0, 0), handler.getBytes(), new byte[13]),
						atom("minf", atom("stbl", atom("stsd", ints(0, 0)), atom("stsz", ints(0, 0, samples))))));
	}

	/**
	 * An mdat size field of 1 means the 8 bytes after the type hold the real size: 20, which is 16
	 * header bytes plus 4 body bytes.
	 */
	@Test
	public void durationAndFrameRate() throws Exception {
		// A 64 bit sized mdat before the moov: 600 units a second, 6000 long, 300 video samples.
		File mp4 = Fixtures.write(dir.newFile("a.mp4"), cat(atom("ftyp", "isom".getBytes()),
				ints(1), "mdat".getBytes(), bytes(0, 0, 0, 0, 0, 0, 0, 20), ints(0),
				atom("moov", atom("mvhd", ints(0, 0, 0, 600, 6000), new byte[80]),
						trak("soun", 0, 0, 470), trak("vide", 320, 240, 300))));
		// A timescale of 600 and a duration of 6000 give 10 s, returned as 10000 ms.
		assertEquals(10000, DurationRetriver.tryGetDuration(mp4));
		// 300 video samples over 10 s give 30 frames a second; the 470 sound samples must not
		// count.
		assertEquals(30.0, FrameRateRetriever.retrieveFrameRate(mp4), 0.001);
	}

	@Test
	public void durationOfAWmvLeavesNoFileOpen() throws Exception {
		File wmv = Fixtures.write(dir.newFile("a.wmv"), new byte[100]);
		// Counts open descriptors through Linux /proc, so this needs a Linux host.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 5; i++) DurationRetriver.tryGetDuration(wmv);
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
