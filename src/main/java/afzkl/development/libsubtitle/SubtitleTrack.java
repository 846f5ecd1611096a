package afzkl.development.libsubtitle;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SubtitleTrack implements Parcelable, Comparable<SubtitleTrack> {

	/**
	 * The format of the subtitle.
	 */
	public int subtitleFormat;
	/**
	 * Path to the video file.
	 */
	public String videoPath;
	/**
	 * The subtitle file path.
	 */
	public String subtitlePath;

	/**
	 * If the subtitle should be opened by default.
	 */
	public boolean defaultTrack;

	/**
	 * The video frame rate.
	 */
	public double fps;
	
	/**
	 * The original width of the video.
	 */
	public int originalWidth;
	/**
	 * The original height of the video.
	 */
	public int originalHeight;
	
	/**
	 * Track number of the subtitle.
	 */
	public short trackNr;
	/**
	 * The code of the subtitle language. 
	 */
	public String languageCode;

	/**
	 * The codec which is used on the codecPrivateData array.
	 */
	public String codecID;
	/**
	 * Codec specific private data. 
	 */
	public byte[] codecPrivateData;
	
	/**
	 * Creates a new instance, filled with the given arguments.
	 * @param in The parcel to get the values from.
	 */
	public SubtitleTrack(Parcel in)
	{
		this.readFromParcel(in);
	}
	
	/**
	 * Creates a new instance with default values.
	 */
	public SubtitleTrack()
	{
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.subtitleFormat);
		dest.writeString(this.videoPath);
		dest.writeString(this.subtitlePath);
		dest.writeInt(this.defaultTrack ? 1 : 0);
		dest.writeDouble(this.fps);
		dest.writeInt(this.originalWidth);
		dest.writeInt(this.originalHeight);
		dest.writeInt(this.trackNr);
		dest.writeString(this.languageCode);
		dest.writeString(this.codecID);
		// The length is written ahead of the array so the reader can allocate a buffer of that
		// exact size; null and empty arrays both write 0.
		dest.writeInt(this.codecPrivateData != null ? this.codecPrivateData.length : 0);
		dest.writeByteArray(this.codecPrivateData);
	}
	
	/**
	 * Fills the member fields according to the given parcel.
	 * @param parcel The parcel to populate this instance from.
	 */
	private void readFromParcel(Parcel parcel)
	{
		this.subtitleFormat = parcel.readInt();
		this.videoPath = parcel.readString();
		this.subtitlePath = parcel.readString();
		this.defaultTrack = parcel.readInt() == 1;
		this.fps = parcel.readDouble();
		this.originalWidth = parcel.readInt();
		this.originalHeight = parcel.readInt();
		// Written as an int, so narrowing back to short restores the original track number.
		this.trackNr = (short) parcel.readInt();
		this.languageCode = parcel.readString();
		this.codecID = parcel.readString();
		// Fields must be read back in exactly the order writeToParcel writes them, or every later
		// value is misread.
		int privDataSize = parcel.readInt();
		// A size of 0 leaves codecPrivateData null, so an empty array sent in arrives as null.
		if (privDataSize > 0)
		{
			this.codecPrivateData = new byte[privDataSize];
			parcel.readByteArray(this.codecPrivateData);
		}
		else
		{
			// writeByteArray wrote its own length (-1 for null, 0 when empty) and no bytes.
			parcel.readInt();
		}
	}
	
	public static final Parcelable.Creator<SubtitleTrack> CREATOR = new Parcelable.Creator<SubtitleTrack>() {
		
		@Override
		public SubtitleTrack[] newArray(int size) {
			return new SubtitleTrack[size];
		}
		
		@Override
		public SubtitleTrack createFromParcel(Parcel in) {
			return new SubtitleTrack(in);
		}
	};

	@Override
	public int compareTo(SubtitleTrack another) {
		// Default tracks sort before non-default ones; any two tracks with the same flag compare
		// equal, whatever their path or number.
		if (!this.defaultTrack && another.defaultTrack)
		{
			Log.d("libsubtitle", "less than " + this.subtitlePath);
			return 1;
		}
		else if(this.defaultTrack && !another.defaultTrack)
		{
			Log.d("libsubtitle", "greater than");
			return -1;
		}
		else
			return 0;
	}
	
	
	
}
