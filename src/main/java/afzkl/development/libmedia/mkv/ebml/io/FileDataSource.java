package afzkl.development.libmedia.mkv.ebml.io;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A DataSource implementation on top of a file, read through JNI.
 *
 */
public class FileDataSource implements DataSource {
	/**
	 * Holds whatever file_open returns; it is set once, in the constructor.
	 */
	private int filedesc = 0;
	
	static {
		// Loaded when the class initializes, before any native method here can run; without the
		// library, native calls throw UnsatisfiedLinkError.
		System.loadLibrary("largefile");
	}
	
	public FileDataSource(String filename) throws FileNotFoundException, IOException {
		filedesc = file_open(filename, "r");
	}
	
	public FileDataSource(String filename, String mode) throws FileNotFoundException, IOException {
		// The mode string is passed to file_open unchanged.
		filedesc = file_open(filename, mode);
	}
	
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSeekable#isSeekable()
	 */
	@Override
	public boolean isSeekable() {
		// Seeking goes to the native seek, so this source always reports itself seekable.
		return true;
	}
	
	private native int file_open(String filename, String mode);
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSeekable#getFilePointer()
	 */
	@Override
	public native long getFilePointer();
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSeekable#length()
	 */
	@Override
	public native long length();
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSource#read(byte[])
	 */
	@Override
	public native int read(byte[] b);
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSource#read(byte[], int, int)
	 */
	@Override
	public native int read(byte[] b, int off, int len);
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSource#readByte()
	 */
	@Override
	public native byte readByte();
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSeekable#seek(long)
	 */
	@Override
	public native long seek(long offset);
	/* (non-Javadoc)
	 * @see afzkl.development.libmedia.mkv.ebml.io.DataSource#skip(long)
	 */
	@Override
	public native long skip(long offset);
}
