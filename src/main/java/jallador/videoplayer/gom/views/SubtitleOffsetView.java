/*
 * A horizontal panel, hidden at first, that shows a subtitle offset in seconds with minus and plus
 * buttons. Each tap moves the offset by 0.2 s and reports the new value in milliseconds to the
 * listener. A long press sets a direction flag and starts a Handler runnable that repeats the tap
 * every 100 ms. The flag is cleared when the finger lifts or the gesture is cancelled, and the
 * next run then stops rescheduling.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.utils.CommonUtils;

public class SubtitleOffsetView extends LinearLayout {

    /**
     * The offset is held in seconds as a float; the listener only ever sees whole milliseconds
     * from getOffsetMilli.
     */
    private float mValue = 0.0f;
    private DecimalFormat mFormat = new DecimalFormat("#.#");
    private TextView mTextView;
    private Button mMinusButton;
    private Button mPlusButton;

    private OnOffsetChangedListener mListener;

    public interface OnOffsetChangedListener {
        void onOffsetChanged(int offsetMilli);
    }

    /**
     * Delay in milliseconds between repeated taps while a button is held.
     */
    private static final int LONG_CLICK_SEEK_SPEED = 100;

    boolean mPlus = false;
    boolean mMinus = false;

    public SubtitleOffsetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SubtitleOffsetView(Context context) {
        this(context, null);
    }

    public SubtitleOffsetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void init() {
        // Always one decimal with a sign: 1.2 shows "+1.2 sec", -0.4 shows "-0.4 sec" (the default
        // minus sign), and zero shows "+0.0 sec".
        mFormat.setMaximumFractionDigits(1);
        mFormat.setMinimumFractionDigits(1);
        mFormat.setPositivePrefix("+");
        mFormat.setPositiveSuffix(" sec");
        mFormat.setNegativeSuffix(" sec");

        // Starts hidden; the owner has to make it visible.
        setVisibility(View.GONE);

        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.menu_dropdown_panel_holo_dark);
        setPadding(dpToPx(12), dpToPx(12), dpToPx(10),dpToPx(10));

        mTextView = new TextView(getContext());
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.rightMargin = dpToPx(10);
        mTextView.setLayoutParams(textParams);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        // Must come after mTextView is created, because setOffset writes into it.
        setOffset(mValue);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTypeface(App.MUSEOSANS_700);

        mMinusButton = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
        LayoutParams minusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        minusParams.rightMargin = dpToPx(3);
        mMinusButton.setLayoutParams(minusParams);
        mMinusButton.setText("-");
        mMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        mPlusButton = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
        mPlusButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPlusButton.setText("+");
        mPlusButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        addView(mTextView);
        addView(mMinusButton);
        addView(mPlusButton);

        mMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves 0.2 s, so from 0.0 one minus tap shows "-0.2 sec" and passes -200
                // to the listener.
                setOffset(mValue - 0.2f);
                if (mListener != null)
                    mListener.onOffsetChanged(getOffsetMilli());
            }
        });

        mPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffset(mValue + 0.2f);
                if (mListener != null)
                    mListener.onOffsetChanged(getOffsetMilli());
            }
        });


        mMinusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMinus = true;
                // Returning true consumes the long press, so no extra ordinary click fires when
                // the finger lifts.
                mHandler.post(mRunnable);
                return true;
            }
        });

        mPlusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPlus = true;
                mHandler.post(mRunnable);
                return true;
            }
        });

        mMinusButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the button still handles its own press and click; clearing the
                // flag stops the repeat on the runnable's next run.
                if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    mMinus = false;
                }
                return false;
            }
        });

        mPlusButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    mPlus = false;
                }
                return false;
            }
        });
    }

    /**
     * Created when the field is initialized, which happens before init runs, so the long-click
     * listeners always find it; it posts to the looper of the thread that builds the view.
     */
    Handler mHandler = new Handler();

    // Repeats the held button's click while a long press lasts
    private final Runnable mRunnable = new Runnable() {


        @Override
        public void run() {
            // Plus is checked first. performClick goes through the click listener, so every repeat
            // also notifies the listener. With neither flag set, the runnable does not post itself
            // again.
            if (mPlus) {
                mPlusButton.performClick();
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            } else if (mMinus) {
                mMinusButton.performClick();
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            }
        }
    };

    /**
     * Holds one listener and replaces any earlier one; null stops notifications.
     */
    public void setOnOffsetChangedListner(OnOffsetChangedListener listener) {
        mListener = listener;
    }

    public void setOffset(float offset) {
        mValue = offset;
        mTextView.setText(mFormat.format(offset));
    }

    /**
     * For example, 1500 ms becomes 1.5 s and shows "+1.5 sec"; the listener is not called.
     */
    public void setOffsetMilli(int ms) {
        setOffset(ms / 1000.0f);
    }

    public int getOffsetMilli() {
        // The cast truncates toward zero, so 1.5 s gives 1500 and -0.25 s gives -250.
        return (int) (mValue * 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel itself, so taps on its background do not
        // pass to views behind it.
        return true;
    }

    private int dpToPx(int dp) {
        return (int) CommonUtils.dipToPixels(getResources(),dp);
    }
}
