package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The handler reference: its type tells the kind of the track ("vide", "soun", ...).
 */
public class HDLR extends Atom {
	private static final byte[] TYPE_VIDEO = { 'v', 'i', 'd', 'e' };
	private byte[] handlerType = new byte[4];

	public HDLR(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		seekToBodyStart(mpegFile);
		// Version, flags and pre_defined come first.
		mpegFile.skipBytes(8);
		// readFully throws EOFException if the file ends inside these four bytes.
		mpegFile.readFully(handlerType);
	}

	/**
	 * Only the exact bytes "vide" count; "soun" or any other type gives false.
	 */
	public boolean video() {
		return Arrays.equals(handlerType, TYPE_VIDEO);
	}
}
