/*
 * An element whose data is kept as raw bytes once read.
 */
package afzkl.development.libmedia.mkv.ebml;

public class BinaryElement extends Element {

	public BinaryElement(byte[] typeId) {
		super(typeId);
	}

	public byte[] getData() {
		return data;
	}
}
