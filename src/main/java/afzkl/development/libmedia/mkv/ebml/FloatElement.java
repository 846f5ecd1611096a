package afzkl.development.libmedia.mkv.ebml;

public class FloatElement extends BinaryElement {

	public FloatElement(byte[] typeId) {
		super(typeId);
	}

	// A 4 or 8 byte big endian IEEE float; no data is 0.
	public double getValue() {
		// readData must have run first; the bytes are packed most significant first.
		long bits = 0;
		for (byte b : data) {
			bits = (bits << 8) | (b & 0xFF);
		}
		if (data.length == 4) return Float.intBitsToFloat((int) bits);
		if (data.length == 8) return Double.longBitsToDouble(bits);
		return 0;
	}
}
