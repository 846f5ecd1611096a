package jallador.videoplayer.gom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The number picker used before Android 3.0: a "+" button, the value and a "-" button. The value
 * runs from start to end of the range and wraps around; displayed values, when given, are shown
 * instead of the numbers.
 */
public class NumberPickerOld extends LinearLayout implements View.OnClickListener {
	private final Button mIncrement;
	private final Button mDecrement;
	private final TextView mText;
	private int mStart;
	private int mEnd;
	private int mCurrent;
	private String[] mDisplayedValues;

	public NumberPickerOld(Context context) {
		this(context, null);
	}

	public NumberPickerOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Vertical: "+" on top, the value in the middle, "-" below.
		setOrientation(VERTICAL);
		mIncrement = new Button(context);
		mIncrement.setText("+");
		mIncrement.setOnClickListener(this);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mDecrement = new Button(context);
		mDecrement.setText("-");
		mDecrement.setOnClickListener(this);
		addView(mIncrement);
		addView(mText);
		addView(mDecrement);
	}

	/**
	 * displayedValues, when given, needs one entry per value: end - start + 1 in all. The value
	 * resets to start.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		mStart = start;
		mEnd = end;
		mDisplayedValues = displayedValues;
		setCurrent(start);
	}

	public void setCurrent(int current) {
		mCurrent = current;
		// The index is current - start: with range 5 to 7, current 6 shows entry 1.
		mText.setText(mDisplayedValues != null ? mDisplayedValues[current - mStart] : String.valueOf(current));
	}

	public int getCurrent() {
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		// Any view other than the "+" button steps down.
		int next = mCurrent + (v == mIncrement ? 1 : -1);
		// Wraps around: on 5 to 7, one up from 7 gives 5, and one down from 5 gives 7.
		if (next > mEnd) {
			next = mStart;
		} else if (next < mStart) {
			next = mEnd;
		}
		setCurrent(next);
	}
}
