/*
 * Builds a two-entry ZIP with java.util.zip and a two-entry RAR by hand in a temporary folder.
 * Both go through the same check, extracts, which expects Archive.listFilesInside to list
 * movie.srt then readme.nfo, and expects extractFile to copy movie.srt to a new path and return
 * true. The RAR is assembled from block, which lays out a little-endian header and back-fills its
 * checksum, and storedFile, which puts uncompressed data after a file header. cat joins the pieces
 * in order.
 */
package jallador.videoplayer.gom.archive;

import static afzkl.development.libsubtitle.Fixtures.bytes;
import static afzkl.development.libsubtitle.Fixtures.cat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.libsubtitle.Fixtures;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveTest {

	/**
	 * Content of movie.srt in both archives; extracts compares the extracted file to it character
	 * for character.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHi\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * CRC32 over data from index from to the end, cast to int so putInt stores its low 32 bits;
	 * block passes 2 to skip its own checksum bytes, storedFile passes 0 for the whole payload.
	 */
	private static int crc(byte[] data, int from) {
		CRC32 crc = new CRC32();
		crc.update(data, from, data.length - from);
		return (int) crc.getValue();
	}

	// A RAR 4 block: CRC16 of the header from its type on, type, flags, size, the rest.
	private static byte[] block(int type, int flags, byte[] rest) {
		// 7 is the fixed header: 2 checksum bytes, 1 type byte, 2 flag bytes and 2 size bytes; the
		// size field holds the full block length, so a 6-byte rest gives 13.
		ByteBuffer b = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		// The checksum slot is written as zero first and then overwritten with the low 16 bits of
		// the CRC32 of bytes 2 onward, so it covers type, flags, size and rest but not itself.
		b.putShort(0, (short) crc(b.array(), 2));
		return b.array();
	}

	// A stored file: pack and unpacked size, host OS, CRC32, DOS time, version 2.0, method store.
	private static byte[] storedFile(String name, byte[] data) {
		// 25 fixed bytes: two 4-byte sizes, 1 host byte, 4-byte CRC, 4-byte time, version and
		// method bytes, a 2-byte name length and 4-byte attributes; name.length() counts chars,
		// which matches the byte count for the ASCII names used here.
		ByteBuffer b = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(data.length).putInt(data.length).put((byte) 0).putInt(crc(data, 0)).putInt(0x5A210000)
				.put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20).put(name.getBytes());
		// The data follows the block instead of sitting inside it, so the header's size field
		// counts only 25 + name bytes and the pack size tells a reader how many data bytes come
		// next.
		return cat(block(0x74, 0x8000, b.array()), data);
	}

	private void extracts(Archive archive) throws Exception {
		List<ArchiveEntry> entries = archive.listFilesInside();
		// Order is asserted, and both builders write movie.srt before readme.nfo.
		assertEquals(2, entries.size());
		assertEquals("readme.nfo", entries.get(1).getName());
		ArchiveEntry srt = entries.get(0);
		assertEquals("movie.srt", srt.getName());
		File dest = new File(dir.getRoot(), "video.srt");
		// The destination name video.srt differs from the entry name, so the read-back shows the
		// file lands at the given path.
		assertTrue(archive.extractFile(srt, dest.getPath()));
		assertEquals(SRT, FileUtils.readFileToString(dest));
	}

	@Test
	public void listsAndExtractsAZip() throws Exception {
		File zip = dir.newFile("subs.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : new String[] { "movie.srt", "readme.nfo" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(SRT.getBytes());
		}
		// Closing writes the ZIP's central directory, without which the file is not a complete
		// archive when Archive opens it.
		out.close();
		extracts(new Archive(zip.getPath()));
	}

	@Test
	public void listsAndExtractsAStoredRar() throws Exception {
		// Blocks are concatenated with no padding, so a reader can only find each next block
		// through the size fields that block and storedFile compute.
		File rar = Fixtures.write(dir.newFile("subs.rar"), cat(bytes(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0),
				block(0x73, 0, new byte[6]), storedFile("movie.srt", SRT.getBytes()),
				storedFile("readme.nfo", "nfo".getBytes()), block(0x7B, 0x4000, new byte[0])));
		extracts(new Archive(rar.getPath()));
	}
}
