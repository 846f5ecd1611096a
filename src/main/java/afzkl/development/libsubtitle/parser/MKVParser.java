/*
 * Reads text subtitle tracks from a Matroska file. Used one way, it lists the tracks; used
 * another, it streams one track's lines to a SubtitleParser. readFile walks the EBML header and
 * then the Segment, recording the timecode scale and the subtitle TrackEntries, and stops at the
 * first Cluster. parse() carries on from that Cluster through each later Segment child. It turns
 * Blocks of the chosen track into lines, cleaning the text by codec. The reader and data source
 * are read in order, so every element must be either read or skipped before the next child is
 * requested.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libmedia.mkv.MatroskaBlock;
import afzkl.development.libmedia.mkv.MatroskaDocType;
import afzkl.development.libmedia.mkv.ebml.BinaryElement;
import afzkl.development.libmedia.mkv.ebml.EBMLReader;
import afzkl.development.libmedia.mkv.ebml.Element;
import afzkl.development.libmedia.mkv.ebml.MasterElement;
import afzkl.development.libmedia.mkv.ebml.StringElement;
import afzkl.development.libmedia.mkv.ebml.UnsignedIntegerElement;
import afzkl.development.libmedia.mkv.ebml.io.DataSource;
import afzkl.development.libmedia.mkv.ebml.io.FileDataSource;
import afzkl.development.libmedia.mkv.ebml.io.FileDataSourceJava;
import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;
import afzkl.development.libsubtitle.SubtitleTrack;

import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MKVParser extends BaseParser
{
	/**
	 * Codec IDs from the Matroska spec for UTF-8 text, ASS and SSA subtitles. Only tracks with one
	 * of these IDs are listed.
	 */
	public static final String SUBTITLE_TYPE_SRT = "S_TEXT/UTF8";
	public static final String SUBTITLE_TYPE_ASS = "S_TEXT/ASS";
	public static final String SUBTITLE_TYPE_SSA = "S_TEXT/SSA";

	/**
	 * Matroska ASS/SSA block data has eight comma-separated fields ahead of the dialogue text.
	 * Group 2 is everything after the eighth comma.
	 */
	private static final Pattern ASS_PATTERN = Pattern.compile("(.*?,){8}(.*)");
	
	protected DataSource mSource;
	protected EBMLReader mReader;
	
	protected Element mRootElement = null;
	/**
	 * The first Cluster, where readFile stopped; parse() reads it first.
	 */
	protected Element mFirstCluster = null;
	/**
	 * Nanoseconds per timecode tick. The Matroska default of 1000000 (1 ms) is used unless
	 * SegmentInfo gives another value.
	 */
	protected long mTimecodeScale = 1000000L;
	
	protected ArrayList<SubtitleTrack> mTrackList = new ArrayList<SubtitleTrack>();
	
	/**
	 * Constructor for listing tracks only: there is no SubtitleParser, so parse() cannot be used
	 * with this instance. The constructors only log an unreadable file, as there is no Handler
	 * before start(); readFile() then returns false, and parse() reports the error.
	 */
	public MKVParser(String videoPath)
	{
		super(null);
		
		try
		{
			// Picks one of two file sources by platform level. The first constructor does the same
			// with a direct path.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			{
				mSource = new FileDataSourceJava(videoPath);
			}
			else
			{
				mSource = new FileDataSource(videoPath);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (mSource != null)
		{
			mReader = new EBMLReader(mSource, MatroskaDocType.obj);
		}
	}
	
	public MKVParser(SubtitleParser parser)
	{
		super(parser);
		
		try
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			{
				mSource = new FileDataSourceJava(parser.getTrack().videoPath);
			}
			else
			{
				mSource = new FileDataSource(parser.getTrack().videoPath);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (mSource != null)
		{
			mReader = new EBMLReader(mSource, MatroskaDocType.obj);
		}
	}
	
	public static String subCodecToString(String codec)
	{
		// Maps a codec ID to a short label. An unrecognised ID gives an empty string.
		if (codec.equals(SUBTITLE_TYPE_SRT)) return "SRT";
		if (codec.equals(SUBTITLE_TYPE_ASS)) return "ASS";
		if (codec.equals(SUBTITLE_TYPE_SSA)) return "SSA";
		
		return "";
	}
	
	/**
	 * Reads the header, checks the DocType is "matroska", then walks the Segment collecting
	 * SegmentInfo and Tracks. It stops at the first Cluster and returns true, leaving the reader
	 * at the Cluster's content and the Cluster in mFirstCluster, so parse() can continue from it.
	 */
	public boolean readFile()
	{
		if (mReader == null) return false;
		
		mRootElement = mReader.readNextElement();

		if (mRootElement == null)
		{
			Log.d("libsubtitle", "Error: Unable to scan for EBML elements");
			return false;
		}
		else
		{
			Element element;
			// Header children are read fully so that DocType can be checked. Any DocType other
			// than "matroska" stops reading.
			if(mRootElement.equals(MatroskaDocType.EBMLHeader_Id))
			{
				element = ((MasterElement)mRootElement).readNextChild(mReader);
				while(element != null)
				{
					element.readData(mSource);
					if(element.equals(MatroskaDocType.DocType_Id))
					{
						String docType = ((StringElement)element).getValue();
						if(docType.compareTo("matroska") != 0)
						{
							Log.d("libsubtitle", "Error: DocType is not matroska, \"" + docType + "\"");
							return false;
						}
					}

					element = ((MasterElement)mRootElement).readNextChild(mReader);
				}

				mRootElement = mReader.readNextElement();
				if(mRootElement == null || !mRootElement.equals(MatroskaDocType.Segment_Id))
				{
					Log.d("libsubtitle", "Error: Segment not the second element in the file");
					return false;
				}
				else
				{
					element = ((MasterElement)mRootElement).readNextChild(mReader);
					while(element != null)
					{
						if (element.equals(MatroskaDocType.SegmentInfo_Id))
							parseSegmentInfo(element, null);
						else if (element.equals(MatroskaDocType.Tracks_Id))
							parseSubtitleTracks(element, null);
						else if(element.equals(MatroskaDocType.Cluster_Id))
						{
							mFirstCluster = element;
							return true;
						}

						// Each element must be skipped before asking for the next child. Otherwise
						// the reader would continue inside the element's data.
						element.skipData(mSource);
						element = ((MasterElement)mRootElement).readNextChild(mReader);
					}
				}
			}
			else
			{
				Log.d("libsubtitle", "Error: EBML Header not the first element in the file");
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Reads the file and closes it, so later calls read nothing more and return the same list.
	 */
	public ArrayList<SubtitleTrack> getSubtitleTracks()
	{
		readFile();
		if (mSource instanceof FileDataSourceJava)
			((FileDataSourceJava) mSource).close();
		
		return mTrackList;
	}
	
	@Override
	protected void parse()
	{
		SubtitleTrack track = mSubtitleParser.getTrack();
		
		int subType = -1;
		
		// 0, 1 and 2 select the SRT or ASS/SSA cleanup in parseCluster. -1 leaves the block text
		// unchanged.
		if (track.codecID.equals(SUBTITLE_TYPE_SRT))
		{
			subType = 0;
		}
		else if (track.codecID.equals(SUBTITLE_TYPE_ASS))
		{
			subType = 1;
		}
		else if (track.codecID.equals(SUBTITLE_TYPE_SSA))
		{
			subType = 2;
		}
		
		if (!readFile())
		{
			postException(new IOException("File could not be read."));
			if (mSource instanceof FileDataSourceJava)
				((FileDataSourceJava) mSource).close();
			return;
		}
		else
		{
			synchronized (mRootElement)
			{
				Element level1;
				try
				{
					// The walk starts at the Cluster that readFile stopped on. After each Cluster,
					// the rest of it is skipped and the next Segment child is read, until the
					// Segment runs out or the work is cancelled.
					level1 = mFirstCluster;
					while (level1 != null && !isCancelled)
					{
						if (level1.equals(MatroskaDocType.Cluster_Id))
							parseCluster(level1, track.trackNr, subType);

						level1.skipData(mSource);
						level1 = ((MasterElement) mRootElement).readNextChild(mReader);
					}
				}
				catch (Exception e)
				{
					// Any failure, such as a BlockGroup with no Block, ends the whole walk. It is
					// reported once through onError.
					postException(e);
				}
			}
		}
		if (mSource instanceof FileDataSourceJava)
			((FileDataSourceJava) mSource).close();
	}
	
	private void parseCluster(Element level1, int trackNo, int subType)
	{
		Element level2 = null, level3 = null;
		MatroskaBlock block = null;
		// A cluster's Timecode child comes before its BlockGroups in the stream, and later blocks
		// in the same cluster use it as their base.
		long clusterTimecode = 0;
		long blockDuration = 0;
		
		level2 = ((MasterElement) level1).readNextChild(mReader);
		while (level2 != null)
		{
			if (level2.equals(MatroskaDocType.ClusterTimecode_Id))
			{
				level2.readData(mSource);
				clusterTimecode = ((UnsignedIntegerElement) level2).getValue();
			}
			else if(level2.equals(MatroskaDocType.ClusterBlockGroup_Id))
			{
				// Cleared for each BlockGroup. A group without BlockDuration ends up with an end
				// time equal to its start time.
				block = null;
				blockDuration = 0;
				
				level3 = ((MasterElement) level2).readNextChild(mReader);
				
				while (level3 != null)
				{
					if (level3.equals(MatroskaDocType.ClusterBlock_Id))
					{
						block = (MatroskaBlock) level3;
						
						// Only blocks smaller than 400 bytes are read and parsed. Larger blocks
						// are skipped unread by the skip call below.
						if (block.getSize() < 400)
						{
							block.readData(mSource);
							block.parseBlock(trackNo);
						}
					}
					else if (level3.equals(MatroskaDocType.ClusterBlockDuration_Id))
					{
						level3.readData(mSource);
						blockDuration = ((UnsignedIntegerElement)level3).getValue();
					}
					
					level3.skipData(mSource);
					level3 = ((MasterElement) level2).readNextChild(mReader);
				}
				
				if (block == null)
				{
					throw new NullPointerException("BlockGroup element with no child Block!");
				}
				// Blocks of other tracks are passed over. Only the requested track number produces
				// lines.
				if (trackNo == block.getTrackNo())
				{
					String text = new String(block.getData());
					switch (subType)
					{
						case 0:
						{
							text = escapeSRT(text);
							break;
						}
						case 1:
						case 2:
						{
							text = escapeASS_SSA(text);
							break;
						}
					}

					SubtitleLine line = new SubtitleLine();
					line.subtitleLines = text;
					line.startTime = block.getAdjustedBlockTimecode(clusterTimecode, mTimecodeScale);
					// The duration is added raw to the adjusted start, in the same tick units the
					// file stores.
					line.endTime = line.startTime + blockDuration;

					postLine(line);
				}
			}
			level2.skipData(mSource);
			level2 = ((MasterElement) level1).readNextChild(mReader);
		}
	}
	
	private void parseSegmentInfo(Element level1, Element level2)
	{
		Element element = ((MasterElement)level1).readNextChild(mReader);
		while(element != null)
		{
			if(element.equals(MatroskaDocType.TimecodeScale_Id))
			{
				element.readData(mSource);
				mTimecodeScale = ((UnsignedIntegerElement)element).getValue();
			}
			
			element.skipData(mSource);
			element = ((MasterElement)level1).readNextChild(mReader);
		}
	}
	
	private void parseSubtitleTracks(Element level1, Element level2)
	{
		Element element, level3;
		element = ((MasterElement)level1).readNextChild(mReader);
		
		while(element != null)
		{
			if (element.equals(MatroskaDocType.TrackEntry_Id))
			{
				SubtitleTrack info = new SubtitleTrack();
				info.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_INTERNAL_MKV;
				
				level3 = ((MasterElement)element).readNextChild(mReader);
				while(level3 != null)
				{
					if(level3.equals(MatroskaDocType.TrackNumber_Id))
					{
						level3.readData(mSource);
						// Track numbers are stored as shorts, so values above 32767 wrap.
						info.trackNr = (short)((UnsignedIntegerElement)level3).getValue();
					}
					else if(level3.equals(MatroskaDocType.TrackType_Id))
					{
						level3.readData(mSource);
					}
					else if(level3.equals(MatroskaDocType.TrackLanguage_Id))
					{
						level3.readData(mSource);
						info.languageCode = ((StringElement)level3).getValue();
					}
					else if(level3.equals(MatroskaDocType.TrackCodecID_Id))
					{
						level3.readData(mSource);
						info.codecID = ((StringElement)level3).getValue();
					}
					else if (level3.equals(MatroskaDocType.TrackCodecPrivate_Id))
					{
						level3.readData(mSource);
						info.codecPrivateData = ((BinaryElement)level3).getData();
					}
					
					level3.skipData(mSource);
					
					level3 = ((MasterElement)element).readNextChild(mReader);
				}
				
				// Entries with a missing or non-text codec, such as video or audio, are dropped
				// here.
				if (isSubtitleTrack(info))
				{
					mTrackList.add(info);
				}
			}
			
			element.skipData(mSource);
			element = ((MasterElement)level1).readNextChild(mReader);
		}
	}
	
	private static String escapeSRT(String text)
	{
		// SRT text from a block: newlines become <br>, brace blocks are removed and outer spaces
		// are trimmed.
		return text.replace("\n", "<br>").replaceAll("\\{.*?\\}", "").trim();
	}
	
	private String escapeASS_SSA(String text)
	{
		Matcher m = ASS_PATTERN.matcher(text);
		
		String source = text;
		
		// If the text has fewer than eight commas, the whole block text is cleaned as it is. For
		// example, "3,0,Default,,0,0,0,,Hi, you" gives "Hi, you".
		if (m.find())
		{
			source = m.group(2);
		}		
		
		return source.replace("\\n", "<br>")
				.replace("\\N", "<br>")
				.replace("\\h", " ")
				.replaceAll("\\{\\\\[^}]*?i1\\}", "<i>")
				.replace("{\\i0}", "</i>")
				.replaceAll("\\{\\\\[^}]*?u1\\}", "<u>")
				.replace("{\\u0}", "</u>")
				.replaceAll("\\{.*?\\}", "").trim();
	}
	
	private static boolean isSubtitleTrack(SubtitleTrack info)
	{
		return info.codecID != null && (info.codecID.equals(SUBTITLE_TYPE_SRT) || 
				info.codecID.equals(SUBTITLE_TYPE_ASS) || info.codecID.equals(SUBTITLE_TYPE_SSA));
	}
}
