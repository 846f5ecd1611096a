/*
 * Opens a file path, reads the EBML header, then reads the Segment's top-level children in order
 * until the first Cluster or the end of the Segment. From SegmentInfo it keeps the timecode scale
 * and the duration. From each TrackEntry it reads the type, default duration and codec id, and
 * uses them to note whether subtitles exist and to store a video frame duration. readFile has to
 * run before the getters, which otherwise return their defaults. Any exception ends reading, and
 * the values gathered so far are kept.
 */
package afzkl.development.libmedia.mkv;

import afzkl.development.libmedia.mkv.ebml.Element;
import afzkl.development.libmedia.mkv.ebml.EBMLReader;
import afzkl.development.libmedia.mkv.ebml.FloatElement;
import afzkl.development.libmedia.mkv.ebml.MasterElement;
import afzkl.development.libmedia.mkv.ebml.StringElement;
import afzkl.development.libmedia.mkv.ebml.UnsignedIntegerElement;
import afzkl.development.libmedia.mkv.ebml.io.InputStreamDataSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the segment info and the tracks of a Matroska (or WebM) file, up to its first Cluster.
 * Errors are not thrown: the values then stay unknown.
 */
public class MatroskaHeaderParser {
	private static final long TRACK_TYPE_VIDEO = 1;
	private static final long TRACK_TYPE_SUBTITLE = 0x11;

	protected String mPath;
	protected InputStreamDataSource mSource;
	protected EBMLReader mReader;

	/**
	 * Used when SegmentInfo has no TimecodeScale: 1,000,000 ns per tick, so durations are then in
	 * ms.
	 */
	protected long mTimecodeScale = 1000000L;
	// In units of the timecode scale; -1 when the file gives none.
	protected double mDuration = -1;
	// ns per frame of the video track; 0 when unknown.
	protected long mFrameDuration = 0;
	protected boolean mHasSubtitles = false;

	public MatroskaHeaderParser(String path) {
		mPath = path;
	}

	public void readFile() {
		try {
			mSource = new InputStreamDataSource(new BufferedInputStream(new FileInputStream(mPath)));
			mReader = new EBMLReader(mSource, MatroskaDocType.obj);

			Element header = mReader.readNextElement();
			// Anything other than an EBML header at the start ends parsing; the header's children,
			// DocType among them, are skipped unread.
			if (header == null || !header.equals(MatroskaDocType.EBMLHeader_Id)) return;
			header.skipData(mSource);

			Element segment = mReader.readNextElement();
			if (segment == null || !segment.equals(MatroskaDocType.Segment_Id)) return;

			// The Segment's data is not skipped; its children are taken one at a time, and each is
			// read or skipped before the next, as MasterElement requires.
			Element level1 = ((MasterElement) segment).readNextChild(mReader);
			while (level1 != null && !level1.equals(MatroskaDocType.Cluster_Id)) {
				if (level1.equals(MatroskaDocType.SegmentInfo_Id)) {
					readSegmentInfo((MasterElement) level1);
				} else if (level1.equals(MatroskaDocType.Tracks_Id)) {
					readTracks((MasterElement) level1);
				}
				// For a master whose children were walked, this skips only the part not yet handed
				// out; for others it skips the whole data.
				level1.skipData(mSource);
				level1 = ((MasterElement) segment).readNextChild(mReader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mSource != null) {
				try {
					// Closing the stream also runs after an early return or an exception; an error
					// on close is ignored.
					mSource.getInputStream().close();
				} catch (IOException e) { }
			}
		}
	}

	private void readSegmentInfo(MasterElement info) {
		Element element = info.readNextChild(mReader);
		while (element != null) {
			if (element.equals(MatroskaDocType.TimecodeScale_Id)) {
				element.readData(mSource);
				// The cast relies on MatroskaDocType mapping this id to UnsignedIntegerElement.
				mTimecodeScale = ((UnsignedIntegerElement) element).getValue();
			} else if (element.equals(MatroskaDocType.Duration_Id)) {
				element.readData(mSource);
				mDuration = ((FloatElement) element).getValue();
			}
			// Elements read just above are already marked read, so this only skips the others.
			element.skipData(mSource);
			element = info.readNextChild(mReader);
		}
	}

	private void readTracks(MasterElement tracks) {
		Element entry = tracks.readNextChild(mReader);
		while (entry != null) {
			if (entry.equals(MatroskaDocType.TrackEntry_Id)) {
				// Fresh defaults for each entry: type 0 matches neither video nor subtitle, and an
				// empty codec never starts with "S_".
				long type = 0, frameDuration = 0;
				String codec = "";
				Element element = ((MasterElement) entry).readNextChild(mReader);
				while (element != null) {
					if (element.equals(MatroskaDocType.TrackType_Id)) {
						element.readData(mSource);
						type = ((UnsignedIntegerElement) element).getValue();
					} else if (element.equals(MatroskaDocType.TrackDefaultDuration_Id)) {
						element.readData(mSource);
						frameDuration = ((UnsignedIntegerElement) element).getValue();
					} else if (element.equals(MatroskaDocType.TrackCodecID_Id)) {
						element.readData(mSource);
						codec = ((StringElement) element).getValue();
					}
					element.skipData(mSource);
					element = ((MasterElement) entry).readNextChild(mReader);
				}

				// The track type or a codec id starting with "S_" is enough on its own to mark
				// subtitles.
				if (type == TRACK_TYPE_SUBTITLE || codec.startsWith("S_")) mHasSubtitles = true;
				// A video track without a default duration leaves the value at 0, so the first
				// video track that gives one is the one kept.
				if (type == TRACK_TYPE_VIDEO && mFrameDuration == 0) mFrameDuration = frameDuration;
			}
			entry.skipData(mSource);
			entry = tracks.readNextChild(mReader);
		}
	}

	/**
	 * The duration in ms, or -1 when unknown.
	 */
	public double getDuration() {
		// Example: a duration of 5000.0 at the default scale gives 5000 ms; at a scale of 500,000
		// ns it gives 2500 ms.
		return mDuration < 0 ? -1 : mDuration * mTimecodeScale / 1000000.0;
	}

	/**
	 * Frames per second of the (first) video track, or -1 when unknown.
	 */
	public double getFramerate() {
		// Example: 41,708,333 ns per frame gives about 23.976 frames per second.
		return mFrameDuration > 0 ? 1000000000.0 / mFrameDuration : -1;
	}

	public boolean hasSubtitles() {
		return mHasSubtitles;
	}
}
