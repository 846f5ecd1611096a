/*
 * Keeps parsed subtitle lines in a list, with a cursor that a displayer moves as playback time
 * changes. The parser appends with addLine and calls sort when done, both under a lock on the
 * list; reads take no lock. seekTo places the cursor near the first line not yet started, and the
 * need and index methods step it one line at a time. Every time the getters return is shifted by
 * the offset.
 */
package afzkl.development.libsubtitle;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SubtitleQueue {

	private int mIndex = 0;
	private int mSubtitleOffset = 0;
	private ArrayList<SubtitleLine> mLines;

	public SubtitleQueue() {
		mLines = new ArrayList<SubtitleLine>();
	}

	public void addLine(SubtitleLine line) {
		synchronized (mLines) {
			mLines.add(line);
		}
	}

	public void setSubtitleOffset(int offset) {
		mSubtitleOffset = offset;
	}

	public void sort() {
		synchronized (mLines) {
			Collections.sort(mLines);
		}
	}

	public int size() {
		return mLines.size();
	}

	public int getCurrentIndex() {
		return mIndex;
	}

	public SubtitleLine getCurrentLine() {
		return mLines.get(mIndex);
	}

	public SubtitleLine getLine(int index) {
		return index >= 0 && index < mLines.size() ? mLines.get(index) : null;
	}

	/**
	 * Returns false for an empty queue and leaves the index unchanged. With fewer than 50 lines it
	 * skips every line starting at or before the position; e.g. starts 0, 1000 and 2000 with
	 * position 1500 give index 2.
	 */
	public boolean seekTo(long currentPosition) {
		if (mLines == null || mLines.isEmpty()) {
			return false;
		}

		long t = SystemClock.elapsedRealtime();

		if (mLines.size() < 50) {
			int k = 0;
			while (k < mLines.size()
					&& mLines.get(k).startTime <= currentPosition) {
				k++;
			}
			mIndex = k;
		} else {
			// Start the linear scan from the last quarter mark not past the position
			int startIndex = 0;
			final int lastIndex = (mLines.size() - 1);
			// For 101 lines, lastIndex is 100, so the scan starts from 0, 25, 50 or 75.
			final int quarter = lastIndex / 4;
			final int half = lastIndex / 2;
			final int threeQuarters = quarter * 3;
			if (currentPosition >= mLines.get(threeQuarters).startTime) {
				startIndex = threeQuarters;
			} else if (currentPosition >= mLines.get(half).startTime) {
				startIndex = half;
			} else if (currentPosition >= mLines.get(quarter).startTime) {
				startIndex = quarter;
			} else {
				startIndex = 0;
			}

			int k = startIndex;

			while (k < mLines.size()
					&& mLines.get(k).startTime < currentPosition) {
				k++;
			}

			mIndex = k;

		}

		Log.d("libsubtitle",
				"SubtitleQueue Seek: " + (SystemClock.elapsedRealtime() - t)
						+ " ms");

		return true;
	}

	public boolean isDisplayedNow(int currentTime) {
		// After seekTo passes the last line, the index can equal the size, so it is checked before
		// the line is read.
		return (mIndex < mLines.size() && currentTime >= getCurrentStart() && currentTime < getCurrentEnd());
	}

	public boolean needIncrease(int currentTime) {
		return (mIndex < mLines.size() && currentTime > getCurrentEnd());
	}

	public boolean needDecrease(int currentTime) {
		// At index 0 the previous end is -1, so this is false for any non-negative time.
		return (currentTime < getPreviousEnd());
	}

	public boolean increaseIndex() {
		if (mIndex < mLines.size() - 1) {
			mIndex++;
			return true;
		}
		return false;
	}

	public boolean decreaseIndex() {
		if (mIndex > 0) {
			mIndex--;
			return true;
		}
		return false;
	}

	public long getCurrentStart() {
		return mLines.get(mIndex).startTime + mSubtitleOffset;
	}

	public long getCurrentEnd() {
		return mLines.get(mIndex).endTime + mSubtitleOffset;
	}

	public long getPreviousStart() {
		if (mLines.size() > 0 && mIndex > 0) {
			return mLines.get(mIndex - 1).startTime + mSubtitleOffset;
		}
		return -1;
	}

	public long getPreviousEnd() {
		if (mIndex > 0) {
			return mLines.get(mIndex - 1).endTime + mSubtitleOffset;
		}
		return -1;
	}

	public long getNextStart() {
		if (mIndex < mLines.size() - 1) {
			return mLines.get(mIndex + 1).startTime + mSubtitleOffset;
		}
		return -1;
	}

	public long getNextEnd() {
		if (mIndex < mLines.size() - 1) {
			return mLines.get(mIndex + 1).endTime + mSubtitleOffset;
		}
		return -1;
	}

	public boolean isOverlapping() {
		long nextStart = getNextStart();
		// -1 means there is no next line.
		return (nextStart != -1 && nextStart < getCurrentEnd());
	}

}
