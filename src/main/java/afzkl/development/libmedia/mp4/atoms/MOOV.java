/*
 * Movie atom: its body is parsed as child atoms, giving the movie header as one child and the
 * track atoms as a list.
 */
package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class MOOV extends Atom {

	public MOOV(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}

	@Override
	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
		parseChildren(mpegFile);
	}

	public MVHD mvhd() {
		return child(MVHD.class);
	}

	public List<TRAK> traks() {
		return children(TRAK.class);
	}
}
