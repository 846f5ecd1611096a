package afzkl.development.libmedia.mkv.ebml;

import java.nio.charset.Charset;

public class StringElement extends BinaryElement {

	public StringElement(byte[] typeId) {
		super(typeId);
	}

	// The string may be padded with zero bytes; they are cut off.
	public String getValue() {
		int length = 0;
		while (length < data.length && data[length] != 0) length++;
		return new String(data, 0, length, Charset.forName("UTF-8"));
	}
}
