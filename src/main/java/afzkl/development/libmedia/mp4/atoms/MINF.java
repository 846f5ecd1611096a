/*
 * Media information atom: its body is parsed as child atoms, and the sample table is looked up
 * among them.
 */
package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MINF extends Atom {

	public MINF(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		parseChildren(mpegFile);
	}

	public STBL stbl() {
		return child(STBL.class);
	}
}
