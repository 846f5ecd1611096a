/*
 * Track atom: its body is parsed as child atoms, from which the track header and the media atom of
 * the track are looked up.
 */
package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

public class TRAK extends Atom {

	public TRAK(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		parseChildren(mpegFile);
	}

	public TKHD tkhd() {
		return child(TKHD.class);
	}

	public MDIA mdia() {
		return child(MDIA.class);
	}
}
