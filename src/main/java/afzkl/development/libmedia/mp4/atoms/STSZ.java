package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The sample size table; only the number of samples is read.
 */
public class STSZ extends Atom {
	private long sampleCount;

	public STSZ(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		seekToBodyStart(mpegFile);
		// Version, flags and the size common to all samples come first.
		mpegFile.skipBytes(8);
		// Masked into a long, so 0xFFFFFFFF gives 4294967295, not -1.
		sampleCount = mpegFile.readInt() & 0xFFFFFFFFL;
	}

	public long getSampleCount() {
		return sampleCount;
	}
}
