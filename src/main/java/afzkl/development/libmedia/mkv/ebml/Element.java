package afzkl.development.libmedia.mkv.ebml;

import afzkl.development.libmedia.mkv.ebml.io.DataSource;

import java.util.Arrays;

/**
 * An EBML element: its id (with the length marker bits kept), the size of its data and the size of
 * its header. The data is read on request; skipData skips it unless it was read already.
 */
public class Element {
	protected byte[] typeId;
	protected long size;
	protected long headerSize;
	protected byte[] data;
	protected boolean dataRead = false;

	public Element(byte[] typeId) {
		this.typeId = typeId;
	}

	/**
	 * Compares the element id with <typeId>.
	 */
	public boolean equals(byte[] typeId) {
		return Arrays.equals(this.typeId, typeId);
	}

	public long getSize() {
		return size;
	}

	// Header and data together.
	public long getTotalSize() {
		return headerSize + size;
	}

	// A size past the end of the source (a damaged file) reads only the bytes that are there.
	public void readData(DataSource source) {
		// Reads no more than the bytes left in the source; a negative remainder gives an empty
		// array.
		data = new byte[(int) Math.max(0, Math.min(size, source.length() - source.getFilePointer()))];
		int read = 0;
		while (read < data.length) {
			int l = source.read(data, read, data.length - read);
			// Stops when a read makes no progress, so a short source cannot loop here.
			if (l <= 0) break;
			read += l;
		}
		dataRead = true;
	}

	public void skipData(DataSource source) {
		// Skipping data that was already read would move past the start of the next element.
		if (!dataRead) {
			skip(source, size);
			dataRead = true;
		}
	}

	protected static void skip(DataSource source, long count) {
		if (source.isSeekable()) {
			// Seeks from the current position, so the source must be at the start of this
			// element's data.
			source.seek(source.getFilePointer() + count);
		} else {
			while (count > 0) {
				long l = source.skip(count);
				// Stops when skip makes no progress, at the end of the data.
				if (l <= 0) break;
				count -= l;
			}
		}
	}
}
