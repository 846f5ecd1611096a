/*
 * Reads element data as one big endian unsigned number, for ids MatroskaDocType maps here.
 */
package afzkl.development.libmedia.mkv.ebml;

public class UnsignedIntegerElement extends BinaryElement {

	public UnsignedIntegerElement(byte[] typeId) {
		super(typeId);
	}

	// Big endian, 0 to 8 bytes.
	public long getValue() {
		// No data, for example an empty element, gives 0.
		long value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
