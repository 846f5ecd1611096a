package afzkl.development.libmedia.mp4.atoms;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An MP4 (ISO base media) atom: size, 4 character id and a body. The constructor reads the header
 * and leaves the file at the next atom; parse reads the body.
 */
public class Atom {

	public interface Ids {
		byte[] MOOV = { 'm', 'o', 'o', 'v' };
		byte[] MVHD = { 'm', 'v', 'h', 'd' };
		byte[] TRAK = { 't', 'r', 'a', 'k' };
		byte[] TKHD = { 't', 'k', 'h', 'd' };
		byte[] MDIA = { 'm', 'd', 'i', 'a' };
		byte[] HDLR = { 'h', 'd', 'l', 'r' };
		byte[] MINF = { 'm', 'i', 'n', 'f' };
		byte[] STBL = { 's', 't', 'b', 'l' };
		byte[] STSZ = { 's', 't', 's', 'z' };
		byte[] ESDS = { 'e', 's', 'd', 's' };
	}

	protected long offset;
	protected long size;
	protected int headerSize = 8;
	protected byte[] id = new byte[4];
	protected List<Atom> children = new ArrayList<Atom>();

	public Atom(RandomAccessFile mpegFile) throws IOException {
		offset = mpegFile.getFilePointer();
		// The size field is unsigned 32 bit and counts the header too.
		size = mpegFile.readInt() & 0xFFFFFFFFL;
		mpegFile.readFully(id);
		if (size == 1) {
			// A 64 bit size follows the id.
			size = mpegFile.readLong();
			headerSize = 16;
		} else if (size == 0) {
			// The atom runs to the end of the file.
			size = mpegFile.length() - offset;
		}
		// Leaves the file at the end of this atom, where the next one starts.
		mpegFile.seek(offset + size);
	}

	/**
	 * Reads the header of the atom at the file position, as the class its id names. Returns null
	 * at the end of the file or on a size too small to be an atom.
	 */
	public static Atom nextAtom(RandomAccessFile mpegFile) throws IOException {
		long pos = mpegFile.getFilePointer();
		// Fewer than 8 bytes left cannot hold an atom header.
		if (pos + 8 > mpegFile.length()) return null;
		// Reads the id ahead, then goes back so that the constructor reads from the atom's start.
		mpegFile.seek(pos + 4);
		byte[] type = new byte[4];
		mpegFile.readFully(type);
		mpegFile.seek(pos);

		Atom atom;
		if (Arrays.equals(type, Ids.MOOV)) atom = new MOOV(mpegFile);
		else if (Arrays.equals(type, Ids.MVHD)) atom = new MVHD(mpegFile);
		else if (Arrays.equals(type, Ids.TRAK)) atom = new TRAK(mpegFile);
		else if (Arrays.equals(type, Ids.TKHD)) atom = new TKHD(mpegFile);
		else if (Arrays.equals(type, Ids.MDIA)) atom = new MDIA(mpegFile);
		else if (Arrays.equals(type, Ids.HDLR)) atom = new HDLR(mpegFile);
		else if (Arrays.equals(type, Ids.MINF)) atom = new MINF(mpegFile);
		else if (Arrays.equals(type, Ids.STBL)) atom = new STBL(mpegFile);
		else if (Arrays.equals(type, Ids.STSZ)) atom = new STSZ(mpegFile);
		else if (Arrays.equals(type, Ids.ESDS)) atom = new ESDS(mpegFile);
		else atom = new Atom(mpegFile);

		// An atom smaller than its own header would leave the file where it started or before it,
		// and parseChildren would not move forward.
		return atom.size < atom.headerSize ? null : atom;
	}

	public final void parse(RandomAccessFile mpegFile) throws IOException {
		parseBody(mpegFile);
		// Always ends at the end of the atom, however much parseBody read.
		mpegFile.seek(offset + size);
	}

	protected void parseBody(RandomAccessFile mpegFile) throws IOException {
	}

	/**
	 * Moves to the start of the body; returns the number of body bytes from there.
	 */
	protected long seekToBodyStart(RandomAccessFile mpegFile) throws IOException {
		mpegFile.seek(offset + headerSize);
		return size - headerSize;
	}

	// For container atoms: reads and parses every child atom.
	protected void parseChildren(RandomAccessFile mpegFile) throws IOException {
		long bytesRemaining = seekToBodyStart(mpegFile);
		// Fewer than 8 bytes left cannot hold a child header.
		while (bytesRemaining >= 8) {
			Atom atom = nextAtom(mpegFile);
			if (atom == null) break;
			bytesRemaining -= atom.size();
			// parse reads the child's body and ends at the child's end, where the next child
			// starts.
			atom.parse(mpegFile);
			children.add(atom);
		}
	}

	protected <T extends Atom> List<T> children(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Atom atom : children) {
			if (type.isInstance(atom)) list.add(type.cast(atom));
		}
		return list;
	}

	protected <T extends Atom> T child(Class<T> type) {
		List<T> list = children(type);
		// The first child of that type in file order, or null.
		return list.isEmpty() ? null : list.get(0);
	}

	public final byte[] id() {
		return id;
	}

	public final long size() {
		return size;
	}

	@Override
	public String toString() {
		// The id is turned into text in the platform's default charset.
		return new String(id) + ", offset " + offset + ", size " + size;
	}
}
