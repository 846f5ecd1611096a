package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleParser;
import afzkl.development.libsubtitle.SubtitleTrack;
import afzkl.development.libsubtitle.vobsub.SubUtils;
import afzkl.development.libsubtitle.vobsub.VobSubLine;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a VobSub pair: the .idx names the palette and, for each track, the time and .sub file
 * position of every picture; the .sub holds the pictures as DVD subpictures in MPEG-2 packs.
 */
public class VobSubParser extends BaseParser {

	/**
	 * The start code of an MPEG pack header, with which a .sub file begins.
	 */
	public static byte[] packHeader = { 0x00, 0x00, 0x01, (byte) 0xBA };

	/**
	 * Groups are hours, minutes, seconds, milliseconds and the hexadecimal position in the .sub
	 * file.
	 */
	private static final Pattern timestampPattern = Pattern
			.compile("timestamp:\\s*(\\d+):(\\d+):(\\d+):(\\d+),\\s*filepos:\\s*([0-9a-fA-F]+)");

	// Shown this long when the picture has no stop command and no picture follows.
	private static final long DEFAULT_DURATION = 5000;

	/**
	 * Up to 16 RGB colors from the palette line; the subpicture's color indices point into it.
	 */
	private int[] mPalette = new int[16];
	private String mSubPath;
	private int mWidestImageWidth = 0;

	public VobSubParser(SubtitleParser parser) {
		super(parser);
	}

	@Override
	protected void parse() {
		SubtitleTrack track = mSubtitleParser.getTrack();
		String idxPath = track.subtitlePath;
		// The .sub file shares the name of the .idx: "video.idx" gives "video.sub".
		mSubPath = idxPath.substring(0, idxPath.lastIndexOf('.')) + ".sub";

		ArrayList<long[]> entries = new ArrayList<long[]>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(idxPath));
			// Timestamp lines count only after an id: line whose number equals the track's
			// trackNr.
			int index = -1;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("palette:")) {
					String[] colors = line.substring(8).split(",");
					// Colors past 16 are ignored; a color that is not hexadecimal throws and ends
					// the parse through the catch below.
					for (int i = 0; i < colors.length && i < 16; i++) {
						mPalette[i] = Integer.parseInt(colors[i].trim(), 16);
					}
				} else if (line.startsWith("id:")) {
					// The number after the last colon is taken: "id: en, index: 1" gives 1.
					index = SubUtils.getInt(line.substring(line.lastIndexOf(':') + 1));
				} else if (index == track.trackNr) {
					Matcher m = timestampPattern.matcher(line);
					if (m.find()) {
						// For example, 00:01:02:500 gives 62500 ms.
						long time = Long.parseLong(m.group(1)) * 3600000 + Long.parseLong(m.group(2)) * 60000
								+ Long.parseLong(m.group(3)) * 1000 + Long.parseLong(m.group(4));
						entries.add(new long[] { time, Long.parseLong(m.group(5), 16) });
					}
				}
			}
			in.close();
		} catch (Exception e) {
			postException(e);
			return;
		}

		RandomAccessFile sub = null;
		try {
			sub = new RandomAccessFile(mSubPath, "r");
			// Cancellation is checked before each entry; lines already posted stay.
			for (int i = 0; i < entries.size() && !isCancelled; i++) {
				long start = entries.get(i)[0];
				long filePos = entries.get(i)[1];
				// DVD subpicture streams use sub stream ids from 0x20, so track 0 is 0x20.
				Subpicture picture = new Subpicture(sub, filePos, 0x20 + track.trackNr);
				mWidestImageWidth = Math.max(mWidestImageWidth, picture.width());

				long end;
				// The end is the picture's stop command if it has one, else the next picture's
				// start, else a default.
				if (picture.stopDelay >= 0) {
					end = start + picture.stopDelay;
				} else if (i + 1 < entries.size()) {
					end = entries.get(i + 1)[0];
				} else {
					end = start + DEFAULT_DURATION;
				}
				postLine(new VobSubLine(start, end, filePos));
			}
		} catch (Exception e) {
			postException(e);
		} finally {
			try {
				if (sub != null) sub.close();
			} catch (IOException e) { }
		}
	}

	/**
	 * Decodes the picture of the line, cropped to the area the subpicture covers.
	 */
	public Bitmap decodeFrame(VobSubLine line) throws Exception {
		// The file is closed before decoding because the constructor reads the whole SPU into
		// memory.
		RandomAccessFile sub = new RandomAccessFile(mSubPath, "r");
		Subpicture picture;
		try {
			picture = new Subpicture(sub, line.filePos, 0x20 + mSubtitleParser.getTrack().trackNr);
		} finally {
			sub.close();
		}

		int width = picture.width();
		// The coordinates are inclusive: y1 400 and y2 479 give 80 lines.
		int height = picture.y2 - picture.y1 + 1;
		int[] argb = new int[4];
		for (int i = 0; i < 4; i++) {
			// A 4 bit alpha times 17 spans 0 to 255; 15 gives 255.
			argb[i] = (picture.alphas[i] * 17) << 24 | (mPalette[picture.colors[i]] & 0xFFFFFF);
		}
		int[] pixels = new int[width * height];
		// The lines are interlaced: even lines come from the top field, odd ones from the bottom.
		decodeField(picture.data, picture.topOffset, pixels, width, height, 0, argb);
		decodeField(picture.data, picture.bottomOffset, pixels, width, height, 1, argb);

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public int getWidestImageWidth() {
		return mWidestImageWidth;
	}

	/**
	 * Run length decoding of one field: each code is 1 to 4 nibbles, its two low bits the pixel
	 * value and the rest the run length, 0 meaning up to the end of the line. Lines start on a
	 * byte.
	 */
	private static void decodeField(byte[] data, int offset, int[] pixels, int width, int height,
			int firstLine, int[] argb) {
		// The offsets count bytes into data, while pos counts nibbles.
		int pos = offset * 2;
		for (int y = firstLine; y < height; y += 2) {
			int x = 0;
			while (x < width) {
				int code = nibble(data, pos++);
				// A first nibble below 0x4 means the code is longer. Nibbles 0x1 then 0x5 give
				// 0x15, which is at least 0x10, so the code stops there: a run of 5 in color 1.
				if (code < 0x4) {
					code = code << 4 | nibble(data, pos++);
					if (code < 0x10) {
						code = code << 4 | nibble(data, pos++);
						if (code < 0x40) {
							code = code << 4 | nibble(data, pos++);
						}
					}
				}
				int run = code >> 2;
				// A run is never allowed past the end of the line.
				if (run == 0 || run > width - x) run = width - x;
				Arrays.fill(pixels, y * width + x, y * width + x + run, argb[code & 3]);
				x += run;
			}
			// Rounds an odd nibble position up to the next byte.
			pos += pos & 1;
		}
	}

	private static int nibble(byte[] data, int pos) {
		// Even positions are the high nibble of a byte and odd positions the low one.
		return (data[pos >> 1] >> ((pos & 1) == 0 ? 4 : 0)) & 0xF;
	}

	private static int u16(byte[] data, int pos) {
		return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
	}

	/**
	 * One subpicture unit (SPU), gathered from the packets of its stream, with the values of its
	 * control sequences.
	 */
	private static class Subpicture {
		byte[] data;
		int x1, x2, y1, y2, topOffset, bottomOffset;
		int[] colors = new int[4], alphas = new int[4];
		// ms from the start to the stop command; -1 without one.
		long stopDelay = -1;

		Subpicture(RandomAccessFile sub, long filePos, int streamId) throws IOException {
			read(sub, filePos, streamId);

			// Bytes 2 and 3 of the SPU point to the first control sequence. Each sequence starts
			// with a date and the offset of the next one; the last one points to itself.
			int ctrl = u16(data, 2), last = -1;
			while (ctrl != last && ctrl + 4 <= data.length) {
				// The date is in units of 1024/90000 seconds.
				long date = u16(data, ctrl);
				int p = ctrl + 4;
				boolean end = false;
				while (!end && p < data.length) {
					switch (data[p++] & 0xFF) {
						case 0x00:
						case 0x01:
							break;
						case 0x02:
							// For example, date 100 gives 102400 / 90 = 1137 ms.
							stopDelay = date * 1024 / 90;
							break;
						case 0x03:
						case 0x04:
							int[] values = data[p - 1] == 0x03 ? colors : alphas;
							int v = u16(data, p);
							// Index i takes the i-th nibble counted from the low end: 0x1234 gives
							// 4, 3, 2, 1.
							for (int i = 0; i < 4; i++) values[i] = v >> (4 * i) & 0xF;
							p += 2;
							break;
						case 0x05:
							// Two 12 bit values in three bytes: 0x00 0x02 0xCF give x1 0 and x2
							// 719.
							x1 = (data[p] & 0xFF) << 4 | (data[p + 1] & 0xFF) >> 4;
							x2 = (data[p + 1] & 0xF) << 8 | (data[p + 2] & 0xFF);
							y1 = (data[p + 3] & 0xFF) << 4 | (data[p + 4] & 0xFF) >> 4;
							y2 = (data[p + 4] & 0xF) << 8 | (data[p + 5] & 0xFF);
							p += 6;
							break;
						case 0x06:
							// These are the byte offsets within data of each field's first line.
							topOffset = u16(data, p);
							bottomOffset = u16(data, p + 2);
							p += 4;
							break;
						default:
							// 0xFF ends the sequence.
							end = true;
					}
				}
				last = ctrl;
				ctrl = u16(data, ctrl + 2);
			}
		}

		int width() {
			return x2 - x1 + 1;
		}

		/**
		 * Reads packets from filePos on: pack headers and other streams are skipped, and the
		 * payloads of <streamId> are joined until the size the SPU begins with is reached.
		 */
		private void read(RandomAccessFile sub, long filePos, int streamId) throws IOException {
			sub.seek(filePos);
			int read = 0;
			while (data == null || read < data.length) {
				int code = sub.readInt();
				// Every packet must start with the prefix 00 00 01.
				if (code >>> 8 != 1) throw new IOException("No MPEG start code at " + (sub.getFilePointer() - 4));
				if (code == 0x1BA) {
					// MPEG-2 pack headers have 9 more bytes and stuffing, MPEG-1 ones 7.
					if ((sub.readUnsignedByte() & 0xC0) == 0x40) {
						sub.skipBytes(8);
						sub.skipBytes(sub.readUnsignedByte() & 7);
					} else {
						sub.skipBytes(7);
					}
					continue;
				}
				int length = sub.readUnsignedShort();
				// The next packet starts after length bytes; seeking there skips padding and other
				// streams.
				long next = sub.getFilePointer() + length;
				if (code == 0x1BD) {
					// Private stream 1: PES header, then the sub stream id.
					sub.skipBytes(2);
					sub.skipBytes(sub.readUnsignedByte());
					if (sub.readUnsignedByte() == streamId) {
						// What is left of the packet after the sub stream id byte.
						int payload = (int) (next - sub.getFilePointer());
						if (data == null) {
							// The first payload begins with the SPU size. It is stored back into
							// data[0..1] so that offsets inside the SPU stay relative to its
							// start.
							int size = sub.readUnsignedShort();
							data = new byte[size];
							data[0] = (byte) (size >> 8);
							data[1] = (byte) size;
							read = 2;
							payload -= 2;
						}
						// Bytes past the SPU size are not copied.
						int n = Math.min(payload, data.length - read);
						sub.readFully(data, read, n);
						read += n;
					}
				}
				sub.seek(next);
			}
		}
	}
}
