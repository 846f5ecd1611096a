package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The track header; its last 8 bytes are the width and height, 16.16 fixed point.
 */
public class TKHD extends Atom {
	private int width;
	private int height;

	public TKHD(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		// Seeking from the atom's end means the version dependent length of earlier fields does
		// not matter.
		mpegFile.seek(offset + size - 8);
		// The shift drops the fraction: 0x07800000 gives 1920.
		width = mpegFile.readInt() >>> 16;
		height = mpegFile.readInt() >>> 16;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
