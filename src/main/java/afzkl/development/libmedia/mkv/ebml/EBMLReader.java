package afzkl.development.libmedia.mkv.ebml;

import afzkl.development.libmedia.mkv.MatroskaDocType;
import afzkl.development.libmedia.mkv.ebml.io.DataSource;

/**
 * Reads element headers (id and size, both variable length integers) from a DataSource and makes
 * the element type the DocType gives for the id.
 */
public class EBMLReader {
	protected DataSource mSource;
	protected MatroskaDocType mDocType;

	public EBMLReader(DataSource source, MatroskaDocType docType) {
		mSource = source;
		mDocType = docType;
	}

	/**
	 * Reads the header of the element at the current position; the source is left at the start of
	 * its data. Returns null at the end of the data or on a header that is not valid.
	 */
	public Element readNextElement() {
		byte[] id = readVint();
		// Ids longer than 4 bytes are taken as a header that is not valid.
		if (id == null || id.length > 4) return null;

		byte[] size = readVint();
		if (size == null) return null;

		// The length marker bit is not part of the size.
		long value = size[0] & (0xFF >> size.length);
		// Example: size bytes 0x40 0x10 have length 2; 0x40 & 0x3F is 0, so the size is 16.
		for (int i = 1; i < size.length; i++) {
			value = (value << 8) | (size[i] & 0xFF);
		}

		Element element = mDocType.createElement(id);
		element.size = value;
		// Counts the bytes as stored, so getTotalSize matches the space the element takes in the
		// file.
		element.headerSize = id.length + size.length;
		return element;
	}

	// The bytes of one variable length integer as stored, or null.
	private byte[] readVint() {
		long start = mSource.getFilePointer();
		byte first = mSource.readByte();
		// A source at its end does not move forward.
		if (mSource.getFilePointer() != start + 1) return null;

		int length = 1;
		while (length <= 8 && (first & (0x80 >> (length - 1))) == 0) length++;
		if (length > 8) return null;

		byte[] bytes = new byte[length];
		bytes[0] = first;
		// A short read at the end of the data gives null rather than a partial value.
		if (length > 1 && mSource.read(bytes, 1, length - 1) != length - 1) return null;
		return bytes;
	}
}
