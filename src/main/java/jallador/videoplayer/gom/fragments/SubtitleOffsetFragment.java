/*
 * Shows a subtitle timing offset and lets the user nudge it in 0.2-second steps. The value is kept
 * in mValue as seconds; setOffset changes it and refreshes the label when the view exists, while
 * the listener receives the value as whole milliseconds. A long press posts mRunnable, which
 * clicks the same button again every 100 ms until a touch listener sees the finger lift and clears
 * the direction flag. The root view consumes all touches so they do not reach views behind the
 * panel.
 */
package jallador.videoplayer.gom.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DecimalFormat;

import jallador.videoplayer.gom.R;

public class SubtitleOffsetFragment extends SherlockFragment {
	private Button mMinusButton;
	private Button mPlusButton;
	private TextView mTextView;
	/**
	 * Shared formatter with exactly one decimal, a plus sign before positive values and a " sec"
	 * suffix: 1.2 renders as "+1.2 sec" and -1.4 as "-1.4 sec".
	 */
	private static DecimalFormat mFormat;
	/**
	 * Current offset in seconds; no bounds are applied, so it can go arbitrarily far in either
	 * direction.
	 */
	private float mValue = 0.0f;
	private OnOffsetChangedListener mListener;
	
	/**
	 * Delay in milliseconds between repeated steps while a button is held.
	 */
	private static final int LONG_CLICK_SEEK_SPEED = 100;
	/**
	 * Direction flags set by a long press and cleared on ACTION_UP or ACTION_CANCEL; mRunnable
	 * keeps repeating only while one of them is true.
	 */
	boolean mPlus = false;
	boolean mMinus = false;
	Handler mHandler = new Handler();
	
	static {
		mFormat = new DecimalFormat("#.#");
		mFormat.setMaximumFractionDigits(1);
		mFormat.setMinimumFractionDigits(1);
		mFormat.setPositivePrefix("+");
		mFormat.setPositiveSuffix(" sec");
		mFormat.setNegativeSuffix(" sec");
		mFormat.setMaximumFractionDigits(1);
		mFormat.setMinimumFractionDigits(1);
		mFormat.setPositivePrefix("+");
		mFormat.setPositiveSuffix(" sec");
		mFormat.setNegativeSuffix(" sec");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_subtitle_offset,
				container, false);
		fragView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		/*
		 * Align the fragment under the action bar.
		 */
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragView
				.getLayoutParams();
		// Pushes the panel down by the action bar's current height so it sits just below it.
		layoutParams.topMargin = this.getSherlockActivity()
				.getSupportActionBar().getHeight();
		fragView.setLayoutParams(layoutParams);
		mTextView = (TextView) fragView.findViewById(android.R.id.text1);
		mMinusButton = (Button) fragView.findViewById(R.id.button_minus);
		mPlusButton = (Button) fragView.findViewById(R.id.button_plus);
		
		mTextView.setText(mFormat.format(mValue));
		
		mMinusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap moves the offset by 0.2 s and reports it, e.g. from +1.0 sec to +0.8
				// sec, sent to the listener as 800.
				setOffset(mValue - 0.2f);
				
				if (mListener != null) {
					mListener.onOffsetChanged(getOffsetMilli());
				}
			}
		});
		
		mPlusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOffset(mValue + 0.2f);
				
				if (mListener != null) {
					mListener.onOffsetChanged(getOffsetMilli());
				}
			}
		});
		
		mMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so lifting the finger afterwards does
				// not fire an extra click.
				mMinus = true;
				mHandler.post(mRunnable);
				return true;
			}
		});
		
		mPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mPlus = true;
				mHandler.post(mRunnable);
				return true;
			}
		});
		
		mMinusButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the button's own click and long-click handling still runs after
				// the flag check.
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() ==  MotionEvent.ACTION_UP)
		        {
		            mMinus = false;
		        }
				return false;
			}
		});
		mPlusButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					mPlus = false;
				}
				return false;
			}
		});
		
		fragView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return fragView;
	}
	
	public void setOnOffsetChangedListner(OnOffsetChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Does not notify the listener; only the button handlers do. Can be called before the view
	 * exists, since onCreateView formats mValue into the label.
	 */
	public void setOffset(float offset) {
		mValue = offset; 
		if (mTextView != null) {
			mTextView.setText(mFormat.format(offset));
		}
	}
	
	public void setOffsetMilli(int ms) {
		// Converts milliseconds to seconds, e.g. 1500 ms becomes 1.5 s.
		setOffset(ms / 1000.0f);
	}
	
	public int getOffsetMilli() {
		// The cast truncates toward zero, so 1.2349 s yields 1234 ms.
		return (int)(mValue * 1000.0f);
	}
	
	public static interface OnOffsetChangedListener {
		public void onOffsetChanged(int milli);
	}
	
	private final Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			// performClick runs the button's onClick handler, which steps the value and notifies
			// the listener, then reschedules; once both flags are false the chain stops.
			if (mPlus) {
	            mPlusButton.performClick();
	            mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
	        } else if (mMinus) {
	            mMinusButton.performClick();
	            mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
	        }
		}
	};
}
