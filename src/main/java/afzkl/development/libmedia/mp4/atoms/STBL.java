/*
 * Sample table atom: its body is parsed as child atoms, and the sample size table is looked up
 * among them.
 */
package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

public class STBL extends Atom {

	public STBL(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		parseChildren(mpegFile);
	}

	public STSZ stsz() {
		return child(STSZ.class);
	}
}
