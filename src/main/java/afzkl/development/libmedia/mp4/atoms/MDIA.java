/*
 * Media atom of a track: its body is parsed as child atoms, from which the handler reference and
 * media information are looked up.
 */
package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MDIA extends Atom {

	public MDIA(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		parseChildren(mpegFile);
	}

	public HDLR hdlr() {
		return child(HDLR.class);
	}

	public MINF minf() {
		return child(MINF.class);
	}
}
