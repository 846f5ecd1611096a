package afzkl.development.libmedia.mp4;

import afzkl.development.libmedia.mp4.atoms.Atom;
import afzkl.development.libmedia.mp4.atoms.MOOV;
import afzkl.development.libmedia.mp4.atoms.MVHD;
import afzkl.development.libmedia.mp4.atoms.TRAK;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Reads duration, timescale and video track size from the moov atom; fields stay 0 until
 * parseHeader finds one.
 */
public class MP4HeaderParser {
	private long  mDuration;
	private long  mTimescale;
	private int   mWidth;
	private int   mHeight;
	private long  mSampleCount;
	
	/**
	 * Parses the MP4 file and reads some misc info from the header.
	 * @param raf The random access file to parse.
	 * @throws Exception If some error occurred during parsing.
	 * @throws IOException If an IO exception occurs.
	 */
	public void parseHeader(RandomAccessFile raf)
			throws Exception, IOException {
		
		// Move to start of file.
		raf.seek(0);
		
		Atom a = Atom.nextAtom(raf);
		
		// Loop through top-level atoms.
		while (a != null) {
			// find moov atom.
			if (a instanceof MOOV) {
				// Only the first moov atom's body is parsed; the loop stops there.
				a.parse(raf);
				break;
			}
			a = Atom.nextAtom(raf);
		}
		
		// No moov atom found.
		if (a == null) {
			// Without moov, fields keep whatever values they held before.
			return;
		}
		
		// Get the MOOV atom from the loop.
		MOOV moov = (MOOV) a;
		// Get the header.
		MVHD hdr = moov.mvhd();
		// Set duration.
		mDuration = hdr.getDuration();
		mTimescale = hdr.getTimescale();
		
		// Find video tracks and set the video dimensions; the last one wins.
		List<TRAK> traks = moov.traks();
		for (TRAK trak : traks) {
			// Check if it is a video track.
			boolean isVideo = trak.mdia().hdlr().video();
			if (isVideo) {
				mWidth = trak.tkhd().getWidth();
				mHeight = trak.tkhd().getHeight();
				mSampleCount = trak.mdia().minf().stbl().stsz().getSampleCount();
			}
		}
	}
	
	public double getFramerate() {
		// Samples per media second, e.g. 300 samples at timescale 600 over duration 6000 give
		// 300*600/6000 = 30.0; -1.0 when no duration was read.
		return mDuration > 0 
				? (double) mSampleCount * mTimescale / mDuration
				: -1.0;
	}
	
	public long getDurationMilli() {
		// Duration is in timescale units; multiplying by 1000d first keeps the fraction, e.g. 6000
		// at timescale 600 gives 10000 ms.
		return (long) (mDuration * 1000d / mTimescale);
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
}
