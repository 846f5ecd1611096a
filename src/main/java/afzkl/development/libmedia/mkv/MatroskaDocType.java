/*
 * Maps EBML element ids to the Element subclass that will hold their data, so the reader can build
 * the right element from each header it reads. Ids are compared as raw byte arrays, in the form
 * the reader passes them. The shared instance obj is the one the header parser gives its reader.
 */
package afzkl.development.libmedia.mkv;

import afzkl.development.libmedia.mkv.ebml.BinaryElement;
import afzkl.development.libmedia.mkv.ebml.Element;
import afzkl.development.libmedia.mkv.ebml.FloatElement;
import afzkl.development.libmedia.mkv.ebml.MasterElement;
import afzkl.development.libmedia.mkv.ebml.StringElement;
import afzkl.development.libmedia.mkv.ebml.UnsignedIntegerElement;

import java.util.Arrays;

/**
 * The Matroska element ids, and the element type of each.
 */
public class MatroskaDocType {
	/**
	 * The class has no state, so this one instance can serve every reader.
	 */
	public static final MatroskaDocType obj = new MatroskaDocType();

	public static final byte[] EBMLHeader_Id = { 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3 };
	public static final byte[] DocType_Id = { 0x42, (byte) 0x82 };
	public static final byte[] Segment_Id = { 0x18, 0x53, (byte) 0x80, 0x67 };
	public static final byte[] SegmentInfo_Id = { 0x15, 0x49, (byte) 0xA9, 0x66 };
	public static final byte[] TimecodeScale_Id = { 0x2A, (byte) 0xD7, (byte) 0xB1 };
	public static final byte[] Duration_Id = { 0x44, (byte) 0x89 };
	public static final byte[] Tracks_Id = { 0x16, 0x54, (byte) 0xAE, 0x6B };
	public static final byte[] TrackEntry_Id = { (byte) 0xAE };
	public static final byte[] TrackNumber_Id = { (byte) 0xD7 };
	public static final byte[] TrackType_Id = { (byte) 0x83 };
	public static final byte[] TrackDefaultDuration_Id = { 0x23, (byte) 0xE3, (byte) 0x83 };
	public static final byte[] TrackLanguage_Id = { 0x22, (byte) 0xB5, (byte) 0x9C };
	public static final byte[] TrackCodecID_Id = { (byte) 0x86 };
	public static final byte[] TrackCodecPrivate_Id = { 0x63, (byte) 0xA2 };
	public static final byte[] Cluster_Id = { 0x1F, 0x43, (byte) 0xB6, 0x75 };
	public static final byte[] ClusterTimecode_Id = { (byte) 0xE7 };
	public static final byte[] ClusterBlockGroup_Id = { (byte) 0xA0 };
	public static final byte[] ClusterBlock_Id = { (byte) 0xA1 };
	public static final byte[] ClusterBlockDuration_Id = { (byte) 0x9B };

	/**
	 * The first match wins, in the order master, string, unsigned integer, then the two single ids
	 * in createElement, so an id should appear in only one of these groups.
	 */
	private static final byte[][] MASTER = { EBMLHeader_Id, Segment_Id, SegmentInfo_Id, Tracks_Id,
			TrackEntry_Id, Cluster_Id, ClusterBlockGroup_Id };
	private static final byte[][] STRING = { DocType_Id, TrackLanguage_Id, TrackCodecID_Id };
	private static final byte[][] UINT = { TimecodeScale_Id, TrackNumber_Id, TrackType_Id,
			TrackDefaultDuration_Id, ClusterTimecode_Id, ClusterBlockDuration_Id };

	// Ids this type does not know become binary elements, to be skipped or read raw.
	public Element createElement(byte[] typeId) {
		// The groups are searched one after another on every header read; they are short, so this
		// stays a few array compares.
		if (isIn(MASTER, typeId)) return new MasterElement(typeId);
		if (isIn(STRING, typeId)) return new StringElement(typeId);
		if (isIn(UINT, typeId)) return new UnsignedIntegerElement(typeId);
		if (Arrays.equals(Duration_Id, typeId)) return new FloatElement(typeId);
		// Blocks get the Matroska block type so the caller can parse the track number, timecode
		// and frame from the raw data.
		if (Arrays.equals(ClusterBlock_Id, typeId)) return new MatroskaBlock(typeId);
		return new BinaryElement(typeId);
	}

	/**
	 * Arrays.equals compares both length and content, so ids of different lengths never match, and
	 * an empty list gives false.
	 */
	private static boolean isIn(byte[][] ids, byte[] typeId) {
		for (byte[] id : ids) {
			if (Arrays.equals(id, typeId)) return true;
		}
		return false;
	}
}
