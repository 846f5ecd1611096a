/*
 * Wraps a forward-only InputStream as a DataSource. pos counts the bytes read or skipped since
 * construction, so getFilePointer can report a position the stream itself does not expose.
 * IOExceptions are printed and turned into -1 results.
 */
package afzkl.development.libmedia.mkv.ebml.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamDataSource implements DataSource {
	protected InputStream in = null;
	protected long pos = 0L;
	/**
	 * One-byte scratch array reused by readByte, so each call reads through the stream's array
	 * read.
	 */
	protected byte[] buffer = new byte[1];
	
	public InputStreamDataSource(InputStream in) {
		this.in = in;
	}
	
	public InputStream getInputStream() {
		return in;
	}
	
	@Override
	public byte readByte() {
		byte b;
		try {
			int l = in.read(buffer);
			pos += l;
			b = buffer[0];
		} catch (IOException e) {
			e.printStackTrace();
			b = -1;
		}
		
		return b;
	}

	@Override
	public int read(byte[] buff) {
		int read;
		try {
			read = in.read(buff);
			pos += read;
		} catch (IOException e) {
			e.printStackTrace();
			read = -1;
		}
		return read;
	}

	@Override
	public int read(byte[] buff, int offset, int length) {
		int read;
		try {
			read = in.read(buff, offset, length);
			pos += read;
		} catch (IOException e) {
			e.printStackTrace();
			read = -1;
		}
		return read;
	}

	@Override
	public long skip(long offset) {
		long skip;
		try {
			skip = in.skip(offset);
			pos += skip;
		} catch (IOException e) {
			e.printStackTrace();
			skip = -1;
		}
		return skip;
	}
	
	@Override
	public long length() {
		long l;
		try {
			// An estimate: bytes already consumed plus what available() reports as readable
			// without blocking, e.g. pos 100 and 50 available gives 150.
			l = pos + in.available(); 
		} catch (IOException e) {
			e.printStackTrace();
			l = -1;
		}
		return l;
	}

	@Override
	public long getFilePointer() {
		return pos;
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public long seek(long pos) {
		// The stream cannot move, so nothing is repositioned and the requested offset is returned
		// unchanged.
		return pos;
	}

	
}
