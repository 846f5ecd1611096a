package afzkl.development.libmedia.mkv.ebml.io;

/**
 * Sequential byte source that adds the position and length queries of DataSeekable.
 */
public interface DataSource extends DataSeekable {
	// Reads and returns the byte from the stream.
	public byte readByte();
	// Reads bytes, up to a maximum of <buffer.length> bytes.
	// Keep sufficient space in the buffer.
	public int read(byte[] buffer);
	// Reads up to <length> bytes into the buffer, starting at <offset>.
	// Keep sufficient space in the buffer.
	public int read(byte[] buffer, int offset, int length);
	// Skips <offset> number of bytes in the stream.
	// Returns the number of bytes skipped.
	public long skip(long offset);
	
	
}
