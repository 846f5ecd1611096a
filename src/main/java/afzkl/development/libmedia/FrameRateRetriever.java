package afzkl.development.libmedia;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libmedia.mp4.MP4HeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FrameRateRetriever {

	public static double retrieveFrameRate(File file){
		String lowerName = file.getName().toLowerCase();
		
		if(lowerName.endsWith(".avi")){
			return getFramerateAVI(file);
		}
		
		if(lowerName.endsWith(".mkv")
			|| lowerName.endsWith(".webm")){
			return getFramerateMKV(file);
		}
		
		if(lowerName.endsWith(".mov")
			|| lowerName.endsWith(".mp4")
			|| lowerName.endsWith(".m4v")
			|| lowerName.endsWith(".3gp")
			|| lowerName.endsWith(".3g2")){
			return getFramerateMPEG4(file);
		}
		
		// Returns -1.0 for extensions without a parser.
		return -1.0;
	}
	
	/**
	 * Gets the framerate (frames per second) from an AVI file.
	 */
	private static double getFramerateAVI(File file){
		try {
			double framerate = -1;
			FileInputStream input = new FileInputStream(file);
			byte[] dword = new byte[4];
			input.read(dword);

			// Sign: RIFF
			if (new String(dword).equals("RIFF")) {
				// Skip until position of microsecperframe value
				input.skip(28);
				// Read (LITTLE ENDIAN
				input.read(dword);
				int micros = toInt(dword);

				// The stream is closed only on this path; a non-RIFF file or an IOException leaves
				// it open.
				input.close();

				// Calculate framerate from microsecperframe
				framerate = 1000000.0 / micros;
			}
			return framerate;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1.0;
	}
	
	/**
	 * Unlike the other readers, exceptions from the Matroska parser are not caught here and reach
	 * the caller.
	 */
	private static double getFramerateMKV(File file){
		MatroskaHeaderParser parser = new MatroskaHeaderParser(file.getPath());
		parser.readFile();
		return parser.getFramerate();
	}
	
	private static double getFramerateMPEG4(File file){
		double framerate = -1;
		try {
			MP4HeaderParser parser = new MP4HeaderParser();
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			parser.parseHeader(raf);
			
			framerate = parser.getFramerate();
		} catch (Exception e) {
			e.printStackTrace();
			framerate = -1;
		}
		return framerate;
	}
	
	/**
	 * Returns an int from the double word.
	 * Assumes little endian
	 */
	private static int toInt(byte[] dword){
		int value = 0;
		value += shift(dword, 0);
		value += shift(dword, 1);
		value += shift(dword, 2);
		value += shift(dword, 3);
		return value;
	}
	
	/**
	 * Shift a byte from the array by the specified number of bytes.
	 * Assumes little endian order.
	 * @param dword The byte array from which the byte should be read.
	 * @param position The position in the given array from which the byte should be read.
	 * @return Returns the unsigned byte value shifted left by position bytes.
	 */
	private static int shift(byte[] dword, int position){
		// Same unsigned conversion as in the duration reader: byte at position p is shifted left
		// by p*8 bits, little endian.
		return ((dword[position] < 0) ? dword[position] + 256 : dword[position]) << position * 8;
	}
	
}
