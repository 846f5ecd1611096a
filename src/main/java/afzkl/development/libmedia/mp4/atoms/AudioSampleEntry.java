package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An audio sample entry of an stsd atom: 28 bytes of sample entry fields come before its child
 * atoms.
 */
public class AudioSampleEntry extends Atom {
	private static final int FIELDS_SIZE = 28;

	private int channels;
	private int sampleSize;
	private int sampleRate;

	public AudioSampleEntry(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		// Calls the super version so that the 28 field bytes are read here, not skipped.
		super.seekToBodyStart(mpegFile);
		// Reserved, data reference index, version, revision and vendor.
		mpegFile.skipBytes(16);
		channels = mpegFile.readUnsignedShort();
		sampleSize = mpegFile.readUnsignedShort();
		// Compression id and packet size; the rate is 16.16 fixed point.
		mpegFile.skipBytes(4);
		// Keeps the integer part of the 16.16 value: 44100.0 is stored as 0xAC440000, which gives
		// 44100.
		sampleRate = mpegFile.readInt() >>> 16;
	}

	@Override
	protected long seekToBodyStart(RandomAccessFile mpegFile) throws IOException {
		// Child atoms start after the fields: size 100 with an 8 byte header leaves 92 - 28 = 64
		// bytes.
		long bytesRemaining = super.seekToBodyStart(mpegFile) - FIELDS_SIZE;
		// parseChildren calls this, so it starts at the first child atom.
		mpegFile.skipBytes(FIELDS_SIZE);
		return bytesRemaining;
	}

	@Override
	public String toString() {
		return super.toString() + ", channels " + channels + ", sample size " + sampleSize
				+ ", sample rate " + sampleRate;
	}
}
