package afzkl.development.libmedia.mkv;

import afzkl.development.libmedia.mkv.ebml.BinaryElement;

import java.util.Arrays;

/**
 * A Block: track number, timecode relative to its cluster, flags, then the frame(s).
 */
public class MatroskaBlock extends BinaryElement {
	// 0 until parseBlock has run: no real track has number 0.
	protected int trackNo = 0;
	protected short blockTimecode = 0;

	public MatroskaBlock(byte[] typeId) {
		super(typeId);
	}

	/**
	 * Reads the block header from the data read before. When the block is of track <trackNo>, the
	 * data becomes its first frame, without header and lacing.
	 */
	public void parseBlock(int trackNo) {
		// The track number is a variable length integer; its length comes from the leading zero
		// bits of the first byte.
		int pos = vintLength(data[0]);
		this.trackNo = (int) vintValue(0, pos);
		// A signed 16 bit big endian value, so a block can start before its cluster.
		blockTimecode = (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
		// Lacing is in bits 1 and 2 of the flags byte: 0 none, 1 Xiph, 2 fixed size, 3 EBML.
		int lacing = (data[pos + 2] >> 1) & 3;
		pos += 3;
		// For other tracks only the header fields are set; data stays as it was read.
		if (this.trackNo != trackNo) return;

		int length = data.length - pos;
		if (lacing != 0) {
			// The stored count is one less than the number of frames.
			int frames = (data[pos++] & 0xFF) + 1;
			if (lacing == 2) {
				// Fixed size lacing: all frames have the same size.
				length = (data.length - pos) / frames;
			} else {
				// The sizes of all frames but the last: Xiph sizes are runs of 255 ended by a smaller
				// byte, EBML sizes a first vint and then signed differences.
				for (int i = 0; i < frames - 1; i++) {
					int size = 0;
					if (lacing == 1) {
						int b;
						do {
							b = data[pos++] & 0xFF;
							size += b;
						} while (b == 255);
					} else {
						int n = vintLength(data[pos]);
						// The sizes are still read past the first one so that pos reaches the
						// first frame; only the first value is used, so the sign of the later
						// differences does not matter.
						size = (int) vintValue(pos, n);
						pos += n;
					}
					// Xiph example: bytes 255, 255, 10 give a first frame of 520 bytes.
					if (i == 0) length = size;
				}
			}
		}
		data = Arrays.copyOfRange(data, pos, pos + length);
	}

	public int getTrackNo() {
		return trackNo;
	}

	/**
	 * The start of the block in ms: cluster and block timecodes are in units of <timecodeScale> ns.
	 */
	public long getAdjustedBlockTimecode(long clusterTimecode, long timecodeScale) {
		// Example: cluster 1000 plus block 20 with a scale of 1,000,000 ns gives 1020 ms.
		return (clusterTimecode + blockTimecode) * timecodeScale / 1000000L;
	}

	private static int vintLength(byte first) {
		int length = 1;
		while (length < 8 && (first & (0x80 >> (length - 1))) == 0) length++;
		return length;
	}

	private long vintValue(int offset, int length) {
		// The mask drops the length marker: for length 2 it is 0xFF >> 2 = 0x3F.
		long value = data[offset] & (0xFF >> length);
		for (int i = 1; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}
