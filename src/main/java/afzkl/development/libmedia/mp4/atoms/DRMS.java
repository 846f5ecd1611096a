package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The DRMS atom class.
 *
 */

public final class DRMS extends AudioSampleEntry {
	/**
	 * Quoted braces are literal in MessageFormat; {0} takes the parent string and {1} the esds.
	 */
	private static final String TO_STRING_FORMAT = "'{'drms: {0}, esds [{1}]'}'";
	
	/**
	 * Set by parseBody; stays null if no esds sub-atom is found.
	 */
	private ESDS esds;

	public DRMS(RandomAccessFile mpegFile)
			throws IOException {
		super(mpegFile);
	}
	
	@Override
	protected void parseBody(RandomAccessFile mpegFile)
			throws IOException {
		// Parse inside sample entry body.
		super.parseBody(mpegFile);
		// Move to start of DRMS body.
		long bytesRemaining = seekToBodyStart(mpegFile);
		
		// Iterate sub-atoms until the esds is found.
		while (bytesRemaining > 8) {
			// bytesRemaining drops by each sub-atom's full size; more than 8 bytes must remain for
			// another atom header.
			Atom atom = Atom.nextAtom(mpegFile);
			if (atom == null) break;
			bytesRemaining -= atom.size();
			if (Arrays.equals(Atom.Ids.ESDS, atom.id())) {
				esds = (ESDS) atom;
				break;
			}
		}		
		
		if (esds != null)
			esds.parse(mpegFile);
	}
	
	public ESDS esds() {
		return esds;
	}
	
	@Override
	public String toString() {
		return MessageFormat.format(
				TO_STRING_FORMAT,
				
				super.toString(),
				esds
				);
	}
}
