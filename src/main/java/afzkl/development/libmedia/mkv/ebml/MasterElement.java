package afzkl.development.libmedia.mkv.ebml;

import afzkl.development.libmedia.mkv.ebml.io.DataSource;

/**
 * An element whose data is a list of child elements, read one by one with readNextChild. Each
 * child must be read or skipped before the next one is asked for.
 */
public class MasterElement extends Element {
	protected long usedSize = 0;

	public MasterElement(byte[] typeId) {
		super(typeId);
	}

	// Returns null once all of this element's data has been handed out.
	public Element readNextChild(EBMLReader reader) {
		if (usedSize >= size) return null;

		Element child = reader.readNextElement();
		if (child == null) return null;

		// Counts the child's header and data; the caller must still read or skip the child's data.
		usedSize += child.getTotalSize();
		return child;
	}

	@Override
	public void skipData(DataSource source) {
		if (!dataRead) {
			// Skips only what the children handed out do not cover: size 100 with two children of
			// 30 skips 40.
			skip(source, size - usedSize);
			dataRead = true;
		}
	}
}
