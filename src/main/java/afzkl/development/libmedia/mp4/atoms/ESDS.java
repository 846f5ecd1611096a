package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The elementary stream descriptor of an audio sample entry; its body is not read.
 */
public class ESDS extends Atom {

	/**
	 * Overrides no parseBody, so nothing of the body is interpreted here.
	 */
	public ESDS(RandomAccessFile mpegFile) throws IOException {
		super(mpegFile);
	}
}
