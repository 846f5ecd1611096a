package afzkl.development.libmedia.mkv.ebml.io;

/**
 * Random-access view of a data source; callers check isSeekable before relying on seek.
 */
public interface DataSeekable {
	// Moves the read position to <offset>.
	// Returns the new read position.
	public long seek(long offset);
	
	// Gets a boolean flag indicating
	// whether this datasource may be seeked.
	public boolean isSeekable();
	
	// Returns the file pointer, or current
	// read position of this datasource.
	public long getFilePointer();
	
	// Returns the length of the data in bytes.
	public long length();
}
