/*
 * Adapts a RandomAccessFile to the DataSource interface by forwarding each call to the file. Every
 * IOException is caught and swallowed, so callers get a fallback value instead: 0 from readByte,
 * both read methods and skip, and -1 from length, getFilePointer and seek.
 */
package afzkl.development.libmedia.mkv.ebml.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSourceJava implements DataSource {
	RandomAccessFile file = null;
	
	public FileDataSourceJava(String filename) throws FileNotFoundException, IOException {
		file = new RandomAccessFile(filename, "r");
	}
	
	public FileDataSourceJava(String filename ,String mode) throws FileNotFoundException, IOException {
		file = new RandomAccessFile(filename, mode);
	}
	
	public void close() {
		try {
			file.close();
		} catch (IOException e) { }
	}
	
	@Override
	public byte readByte() {
		byte b = 0;
		try {
			b = file.readByte();
		} catch (IOException e) { }
		return b;
	}

	@Override
	public int read(byte[] buff) {
		int i = 0;
		try {
			i = file.read(buff);
		} catch (IOException e) { }
		return i;
	}

	@Override
	public int read(byte[] buff, int offset, int length) {
		int i = 0;
		try {
			i = file.read(buff, offset, length);
		} catch (IOException e) { }
		return i;
	}

	@Override
	public long skip(long offset) {
		long l = 0;
		try {
			// skipBytes takes an int, so the offset is narrowed here; the result is how many bytes
			// were actually skipped, which can be fewer near the end of the file.
			l = file.skipBytes((int) offset);
		} catch (IOException e) { }
		return l;
	}

	@Override
	public long length() {
		long l = -1;
		try {
			l = file.length();
		} catch (IOException e) { }
		return l;
	}

	@Override
	public long getFilePointer() {
		long l = -1;
		try {
			l = file.getFilePointer();
		} catch (IOException e) { }
		return l;
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public long seek(long pos) {
		long l = -1;
		try {
			file.seek(pos);
			// Reading the pointer back returns the position the file reports after the seek rather
			// than echoing the argument.
			l = file.getFilePointer();
		} catch (IOException e) { }
		return l;
	}
}
