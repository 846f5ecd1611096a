/*
 * Wraps a junrar Archive opened in the constructor; getFileHeaders wraps each junrar header in
 * this library's FileHeader, and extractFile unwraps one to write that entry to a stream.
 */
package afzkl.development.libunrar;

import afzkl.development.libunrar.rarfile.FileHeader;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A RAR archive, read by junrar.
 */
public class RarFile {
	private Archive mArchive;

	public RarFile(File file) throws RarException, IOException {
		mArchive = new Archive(file);
	}

	public List<FileHeader> getFileHeaders() {
		List<FileHeader> headers = new ArrayList<FileHeader>();
		// Each call builds a new list of new wrappers in the order junrar returns the headers;
		// extractFile needs only the wrapped header, not these wrapper instances.
		for (com.github.junrar.rarfile.FileHeader header : mArchive.getFileHeaders()) {
			headers.add(new FileHeader(header));
		}
		return headers;
	}

	public void extractFile(FileHeader header, OutputStream os) throws RarException {
		mArchive.extractFile(header.getHeader(), os);
	}
}
