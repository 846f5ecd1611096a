package afzkl.development.libunrar.rarfile;

/**
 * One entry of a RarFile: a junrar file header.
 */
public class FileHeader {
	private com.github.junrar.rarfile.FileHeader mHeader;

	/**
	 * Holds the junrar header as given; getHeader returns that same object for extraction.
	 */
	public FileHeader(com.github.junrar.rarfile.FileHeader header) {
		mHeader = header;
	}

	public com.github.junrar.rarfile.FileHeader getHeader() {
		return mHeader;
	}

	// The unicode name when the archive has one.
	public String getFileNameString() {
		return mHeader.getFileName();
	}

	public boolean isDirectory() {
		return mHeader.isDirectory();
	}
}
