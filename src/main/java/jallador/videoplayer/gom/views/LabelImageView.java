/*
 * A frame view built in code: a center-cropped image fills it, and a translucent strip along the
 * bottom holds one line of white text with a small icon to its right. All children are created in
 * init from the three-argument constructor, which the other constructors reach. Callers fill the
 * view with setText and setIconDrawable and by loading an image into the view returned by
 * getImageView.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.drawable.CircleDrawable;
import jallador.videoplayer.gom.utils.CommonUtils;

public class LabelImageView extends FrameLayout {

    private ImageView mIconView;
    private ImageView mImageView;
    private TextView mTextView;

    public LabelImageView(Context context) {
        this(context, null);
    }

    public LabelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {

        //========================== Create image view
        mImageView = new ImageView(getContext());
        // Added first, so it is drawn under the label strip that is added last.
        LayoutParams imParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(mImageView, imParams);

        //=========================== Create main container
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);

        // The strip is added at the end with full width, wrap-content height and bottom gravity,
        // so it sits over the bottom of the image.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // With a sum of 1, and the text at zero width with weight 1, the text takes all width left
        // after the icon and its margin.
        layout.setWeightSum(1f);
        // Alpha 190 of 255 is about 75% opaque black, which keeps white text readable on any
        // image.
        layout.setBackgroundColor(Color.argb(190,0,0,0));

        // 5 dp is turned into pixels for the current screen density, and the same value is used on
        // all four sides.
        int padding = (int) CommonUtils.dipToPixels(getResources(),5);
        layout.setPadding(padding, padding,padding,padding);

        //========================= Create text view
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        textParams.gravity = Gravity.CENTER_VERTICAL;

        mTextView = new TextView(getContext());
        // Long titles stay on one line and are cut at the end with an ellipsis.
        mTextView.setSingleLine();
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.setTypeface(App.MUSEOSANS_700);

        layout.addView(mTextView, textParams);

        //========================== Create Icon View
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        imageParams.gravity = Gravity.CENTER_VERTICAL;
        // Keeps a 5 dp gap between the end of the text and the icon.
        imageParams.leftMargin = (int) CommonUtils.dipToPixels(getResources(), 5);

        mIconView = new ImageView(getContext());
        layout.addView(mIconView, imageParams);

        //============================

        addView(layout, layoutParams);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Accepts only a CircleDrawable, although the ImageView underneath would take any drawable.
     */
    public void setIconDrawable(CircleDrawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    /**
     * Returns the internal image view so callers can set its bitmap directly.
     */
    public ImageView getImageView() {
        return mImageView;
    }

}
