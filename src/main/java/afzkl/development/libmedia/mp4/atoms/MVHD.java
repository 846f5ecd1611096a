package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The movie header: time scale (units a second) and duration of the movie in those units.
 */
public class MVHD extends Atom {
	private long timescale;
	private long duration;

	public MVHD(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		seekToBodyStart(mpegFile);
		// The first word holds the version in its top byte and the flags below it.
		int version = mpegFile.readInt() >>> 24;
		if (version == 1) {
			// Creation and modification times, 64 bit each.
			mpegFile.skipBytes(16);
			// The mask reads the 32 bit value as unsigned, so it stays positive above 2^31.
			timescale = mpegFile.readInt() & 0xFFFFFFFFL;
			duration = mpegFile.readLong();
		} else {
			// Version 0: creation and modification times are 32 bit each.
			mpegFile.skipBytes(8);
			timescale = mpegFile.readInt() & 0xFFFFFFFFL;
			duration = mpegFile.readInt() & 0xFFFFFFFFL;
		}
	}

	public long getTimescale() {
		return timescale;
	}

	public long getDuration() {
		return duration;
	}
}
