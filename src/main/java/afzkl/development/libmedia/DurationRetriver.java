package afzkl.development.libmedia;

import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libmedia.mp4.MP4HeaderParser;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Class for retrieving the duration of several video file types.
 */
public class DurationRetriver {
	
	public static final long DURATION_UNKNOWN = -1L;
		
	private static final String 
	EXT_WMV = ".wmv",
	EXT_FLV = ".flv",
	EXT_MP4 = ".mp4", 
	EXT_M4V = ".m4v",
	EXT_MOV = ".mov",
	EXT_3GP = ".3gp",
	EXT_3G2 = ".3g2",
	EXT_AVI = ".avi",
	EXT_MKV = ".mkv";
	
	private static final byte[] 
    GUID_FILE_HEADER = 
    	new byte[]{ (byte)0x30, (byte)0x26, (byte)0xB2, (byte)0x75, (byte)0x8E, (byte)0x66, (byte)0xCF, (byte)0x11, (byte)0xA6, (byte)0xD9, (byte)0x00, (byte)0xAA, (byte)0x00, (byte)0x62, (byte)0xCE, (byte)0x6C },
    GUID_FILE_PROPERTIES = 
    	new byte[]{ (byte)0xA1, (byte)0xDC, (byte)0xAB, (byte)0x8C, (byte)0x47, (byte)0xA9, (byte)0xCF, (byte)0x11, (byte)0x8E, (byte)0xE4, (byte)0x00, (byte)0xC0, (byte)0x0C, (byte)0x20, (byte)0x53, (byte)0x65 };
	
	/**
	 * Tries to determine the duration of the video file.
	 * @param file The video file.
	 * @return Returns the duration in milliseconds or -1 if it could not be obtained.
	 */
	public static final long tryGetDuration(File file){
		// Dispatch goes by extension only, lower-cased so ".MKV" matches too; the content is not
		// sniffed here.
		String lowerName = file.getName().toLowerCase();
		
		if(lowerName.endsWith(EXT_FLV)){
			return getDurationFLV(file);
		}
		else if(lowerName.endsWith(EXT_AVI)){
			return getDurationAVI(file);
		}
		else if(lowerName.endsWith(EXT_WMV)){
			return getDurationWMV(file);
		}
		else if(lowerName.endsWith(EXT_MKV)){
			return getDurationMKV(file);
		}
		else if(lowerName.endsWith(EXT_MP4)
				|| lowerName.endsWith(EXT_M4V)
				|| lowerName.endsWith(EXT_MOV)
				|| lowerName.endsWith(EXT_3GP)
				|| lowerName.endsWith(EXT_3G2)){
			return getDurationMPEG4(file);
		}
			
		// Any extension not listed falls through to -1.
		return DURATION_UNKNOWN;
	}
	
	/**
	 * Get the duration in milliseconds from a FLV file.
	 */
	private static final long getDurationFLV(File file){
		RandomAccessFile reader = null;
		try{
			reader  = new RandomAccessFile(file,"r");
			long fileLength = reader.length();
			// Shorter files cannot hold the header plus the first PreviousTagSize, so they are
			// reported as zero length rather than unknown.
			if(fileLength < 13){//Minimum FLV size is 13 bytes
				return 0L;
			}
			reader.seek(fileLength - 4);
			byte[] buffer = new byte[4];
			reader.read(buffer);
			long previousTagSize = 0;
			for(int i = 0; i < buffer.length; ++i){
				// The trailing four bytes are the big-endian PreviousTagSize of the last tag; it
				// is counted from the file end.
				previousTagSize += (buffer[i] & 0xFF) << (3 - i) * 8;
			}
			// A zero PreviousTagSize means no tag precedes the end, so the duration is zero.
			if(previousTagSize == 0){
				return 0L;
			}
			else{
				//Jump to the timestamp of the last tag
				reader.seek(fileLength - previousTagSize);
				reader.read(buffer);
				long seconds = 0;
				for(int i = 0; i < buffer.length - 1; ++i){
					// The first three timestamp bytes are the lower 24 bits, big-endian; the
					// fourth byte is the extended upper 8 bits, hence the separate shift by 24 in
					// the return.
					seconds += (buffer[i] & 0xFF) << (2 - i) * 8;
				}
				return seconds + ((buffer[3] & 0xFF) << 24);
			}
		}
		catch(IOException e){
			return DURATION_UNKNOWN;
		}
		finally{
			try {
				if(reader != null){
					reader.close();
				}
			} catch (IOException e) { 
				
			}
		}
	}
	
	/**
	 * Gets the duration in milliseconds from an AVI video file.
	 * There can be a problem if something, i.e. JUNK tags, is stored
	 * between the mainheader tag and the actual header (avih) tag.
	 */
	private static final long getDurationAVI(File aviFile){
	    long totalFrames;
	    double framesPerMillisecond;
	    double fileDurationMillisecs;
	    
	    RandomAccessFile raf = null;//the random access file
	    
	    try {
	        raf = new RandomAccessFile(aviFile, "r");
	        byte[] buffer = new byte[4];
	        raf.read(buffer);

	        //check RIFF cunk
	        if(!new String(buffer).equals("RIFF")){
	            Log.d("mVideoPlayer", "Not an AVI file!");
	            return DURATION_UNKNOWN;
	        }
	        
	        raf.seek(32);//dwMicroSecsPerFrame location
	        //read dwMicroSecPerFrame bytes and determine frames per millisecond
	        raf.read(buffer);
	        //Determine frames per millisecond
	        framesPerMillisecond = 1000.0/toInt(buffer);
	        
	        raf.seek(48);//dwTotalFrames location
	        // AVI layout: RIFF header (12 bytes) plus the "avih" chunk header puts the main header
	        // at offset 32, so dwTotalFrames is 16 bytes further on; JUNK before avih shifts both.
	        raf.read(buffer);
	        totalFrames = toInt(buffer);

	        //Duration
	        fileDurationMillisecs = (float) totalFrames / framesPerMillisecond;
	        
	        return (long) fileDurationMillisecs;
	    }
	    catch(Exception e){
	        e.printStackTrace();
	    } 
	    finally{
	        try{
	        	if(raf != null){
	        		raf.close();
	        	}
	        }
	        catch(IOException e){
	            e.printStackTrace();
	        }
	    }
	    return DURATION_UNKNOWN;
	}
	
	/**
	 * Get the duration in milliseconds from a WMV file.
	 */
	private static final long getDurationWMV(File wmvFile){
		FileInputStream fin = null;//the input stream
		byte[] buffer = new byte[16];//the file header guid buffer
		try{
            //Get the first n headers from the file.
            fin = new FileInputStream(wmvFile);
            fin.read(buffer);//Read GUID into buffer

            if(Arrays.equals(buffer, GUID_FILE_HEADER)){
                long headerSize = readUINT64(fin);//Get header size

                long duration = DURATION_UNKNOWN;
                byte currentByte;
                int i = 0;
                // Scans byte by byte through a 16-byte sliding window until the file-properties
                // GUID shows up or the header size is reached.
                while(i < headerSize){
                    currentByte = (byte)fin.read();
                    addToBuffer(currentByte,buffer);//Add byte to buffer
                    if(Arrays.equals(buffer, GUID_FILE_PROPERTIES)){
                        // The skip lands on the play duration field inside the file-properties
                        // object.
                        fin.skip(56);//Skip to the duration field
                        duration = readUINT64(fin);//play duration in 100 nsec
                        break;
                    }
                    // read() returned -1, which casts to the byte value -1; a real 0xFF data byte
                    // also matches and ends the scan early.
                    if(currentByte == -1){//Reach end of file
                        break;
                    }
                }
                // Duration is in 100 ns units, so dividing by 10000 yields milliseconds; when not
                // found, -1 / 10000 gives 0, not DURATION_UNKNOWN.
                return duration / 10000;//Convert to milliseconds
            }
            
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally{
            try{
                if(fin != null){
                    fin.close();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
		
		return DURATION_UNKNOWN;
	}
	
	/**
	 * Gets the duration in milliseconds from a MKV file.
	 */
	private static final long getDurationMKV(File mkvFile) {
		long duration;
		try {
			MatroskaHeaderParser parser = new MatroskaHeaderParser(mkvFile.getPath());
			parser.readFile();
			duration = (long) parser.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			duration = DURATION_UNKNOWN;
		}
		return duration;
	}

	/**
	 * Gets the duration in milliseconds from a MP4 video file.
	 * Useful for 3GP or MOV too.
	 */
	private static final long getDurationMPEG4(File mpeg) {
		long duration;
		try {
			MP4HeaderParser parser = new MP4HeaderParser();
			RandomAccessFile raf = new RandomAccessFile(mpeg, "r");
			parser.parseHeader(raf);
			duration = parser.getDurationMilli();
			return duration;
		} catch (Exception e) {
			e.printStackTrace();
			duration = DURATION_UNKNOWN;
		}
		return duration;
	}
	
	/**
	 * Adds the passed byte to the back of the buffer and shifts
	 * all values by 1.
	 */
	private static void addToBuffer(byte b, byte[] buffer){
        // The last slot is filled after the loop, so the window always keeps the newest 16 bytes
        // in read order.
        for(int i = 0; i < buffer.length; ++i){
            if(i < buffer.length - 1){
                buffer[i] = buffer[i + 1];
            }
        }
        buffer[buffer.length - 1] = b;
    }
    
	/**
	 * Reads a UINT64 value from the input stream with little endian byte order.
	 */
	public static long readUINT64(InputStream input) throws IOException{
        long ret = 0;
        int i = 0;
        while(i <= 56){
            // Bytes come least significant first; a -1 from end of stream sets all higher bits.
            ret |= ((long)input.read()) << i;
            i += 8;
        }
        return ret;
    }
	
	/**
	 * Returns a little endian int from the double word.
	 */
	private static int toInt(byte[] dword){
        int val = 0;
        val += shift(dword, 0);
        val += shift(dword, 1);
        val += shift(dword, 2);
        val += shift(dword, 3);
        return val;
    }
	
	/**
	 * Shift a byte from the array by the specified number of bytes.
	 * Assumes little endian order.
	 * @param dword The byte array from which the byte should be read.
	 * @param pos The position in the given array from which the byte should be read.
	 * @return Returns the unsigned byte value shifted left by pos bytes.
	 */
	private static int shift(byte[] dword, int pos){
        // Adding 256 turns a negative signed byte into 0..255 before shifting, e.g. (byte)0xFF
        // becomes 255.
        return ((dword[pos] < 0) ? dword[pos] + 256 : dword[pos]) << pos * 8;
    }
}
