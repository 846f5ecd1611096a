package afzkl.development.libsubtitle;

import afzkl.development.libsubtitle.parser.ASSParser;
import afzkl.development.libsubtitle.parser.BaseParser;
import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.parser.MPL2Parser;
import afzkl.development.libsubtitle.parser.MicroDVDParser;
import afzkl.development.libsubtitle.parser.PowerDivXParser;
import afzkl.development.libsubtitle.parser.SAMIParser;
import afzkl.development.libsubtitle.parser.SSAParser;
import afzkl.development.libsubtitle.parser.SubRipParser;
import afzkl.development.libsubtitle.parser.SubViewerParser;
import afzkl.development.libsubtitle.parser.TMPlayerParser;
import afzkl.development.libsubtitle.parser.VobSubParser;

import android.util.Log;

public class SubtitleParser {

	/**
	 * The displayer starts once more than this many lines are queued (11 or more), so playback
	 * need not wait for the full parse; a shorter track starts it when parsing ends.
	 */
	private static final int DISPLAYER_THRESHOLD = 10;

	public static final int SUBTITLE_FORMAT_SUBRIP = 0;
	public static final int SUBTITLE_FORMAT_SUB_STATION_ALPHA = 1;
	public static final int SUBTITLE_FORMAT_ADVANCED_SUB_STATION_ALPHA = 2;
	public static final int SUBTITLE_FORMAT_MICRO_DVD = 3;
	public static final int SUBTITLE_FORMAT_MPL2 = 4;
	public static final int SUBTITLE_FORMAT_SUB_VIEWER = 5;
	public static final int SUBTITLE_FORMAT_POWER_DIVX = 6;
	public static final int SUBTITLE_FORMAT_TM_PLAYER = 7;
	public static final int SUBTITLE_FORMAT_SAMI = 8;
	public static final int SUBTITLE_FORMAT_VOBSUB = 9;
	public static final int SUBTITLE_FORMAT_INTERNAL_MKV = 10;

	public static interface ParserEventListener {

		void onStartDisplayer(SubtitleQueue queue);

		void onParserFinished(boolean cancelled);

		void onErrorOccured(Exception e);

	}

	protected BaseParser mParser;

	protected SubtitleTrack mTrack;

	protected SubtitleQueue mQueue;

	private ParserEventListener mListener;

	private boolean startDisplayerCalled = false;

	public SubtitleParser(SubtitleTrack track) {
		mTrack = track;
		mQueue = new SubtitleQueue();
	}

	public void setParserEventListener(ParserEventListener listener) {
		mListener = listener;
	}

	public SubtitleTrack getTrack() {
		return mTrack;
	}

	/**
	 * An unknown format leaves mParser unset, or left from an earlier call, and in that case
	 * nothing new starts. Each call parses into a new queue, which the listener gets anew.
	 */
	public void start(String useCharset) {
		mQueue = new SubtitleQueue();
		startDisplayerCalled = false;
		switch (mTrack.subtitleFormat) {
		case SUBTITLE_FORMAT_SUBRIP:
			mParser = new SubRipParser(this);
			break;
		case SUBTITLE_FORMAT_SUB_STATION_ALPHA:
			mParser = new SSAParser(this);
			break;
		case SUBTITLE_FORMAT_ADVANCED_SUB_STATION_ALPHA:
			mParser = new ASSParser(this);
			break;
		case SUBTITLE_FORMAT_MPL2:
			mParser = new MPL2Parser(this);
			break;
		case SUBTITLE_FORMAT_MICRO_DVD:
			mParser = new MicroDVDParser(this);
			break;
		case SUBTITLE_FORMAT_SUB_VIEWER:
			mParser = new SubViewerParser(this);
			break;
		case SUBTITLE_FORMAT_POWER_DIVX:
			mParser = new PowerDivXParser(this);
			break;
		case SUBTITLE_FORMAT_TM_PLAYER:
			mParser = new TMPlayerParser(this);
			break;
		case SUBTITLE_FORMAT_SAMI:
			mParser = new SAMIParser(this);
			break;
		case SUBTITLE_FORMAT_VOBSUB:
			mParser = new VobSubParser(this);
			break;
		case SUBTITLE_FORMAT_INTERNAL_MKV:
			mParser = new MKVParser(this);
			break;
		}
		if (mParser != null) {
			mParser.setEncoding(useCharset);
			mParser.start();
		}
	}

	public void cancel() {
		if (mParser != null) {
			mParser.cancel();
		}
	}

	public BaseParser getSubParser() {
		return mParser;
	}

	/**
	 * Called while parsing is still going on; the displayer can read the queue at the same time.
	 * The start callback fires at most once per call of start.
	 */
	public void onLineParsed(SubtitleLine line) {
		mQueue.addLine(line);
		if (!startDisplayerCalled && mListener != null
				&& mQueue.size() > DISPLAYER_THRESHOLD) {
			mListener.onStartDisplayer(mQueue);
			startDisplayerCalled = true;
		}

	}

	/**
	 * Lines can arrive out of order, so the queue is sorted by start time only when parsing ends.
	 * Before that, seeks work on the unsorted list.
	 */
	public void onFinished(boolean cancelled) {
		mQueue.sort();
		Log.d("libsubtitle", "Subtitle parser is done. Cancelled: " + cancelled);
		if (!startDisplayerCalled && !cancelled && mListener != null && mQueue.size() > 0) {
			mListener.onStartDisplayer(mQueue);
			startDisplayerCalled = true;
		}
		if (mListener != null) {
			mListener.onParserFinished(cancelled);
		}
	}

	public void onError(Exception e) {
		if (mListener != null) {
			mListener.onErrorOccured(e);
		}
	}

}
