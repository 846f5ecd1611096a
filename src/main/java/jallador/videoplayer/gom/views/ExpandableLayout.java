/*
 * A container for a single content child that shows only the child's top 130 px above a "more"
 * bar, and on a bar click animates the child to its full height and back over 500 ms.
 * onFinishInflate adds the bar as the second child; measuring and layout act only when there are
 * exactly two children. isExpanded and animationRunning are shared by the click animation,
 * onMeasure, onLayout and drawChild. While the animation runs, the child gets new height params
 * each frame, and the original params are put back when it ends or is cancelled.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;

import jallador.videoplayer.gom.R;

public class ExpandableLayout extends ViewGroup implements View.OnClickListener {
    // views for optional toggling
    private LinearLayout mMoreBar;
    private TextView mMoreText;

    // state
    private boolean isExpanded = false;

    // compressed size
    private int mCompressedChildHeight = 130;

    /**
     * True from animation start until end or cancel; it blocks new clicks and makes measure and
     * layout use the child's own measured height.
     */
    private boolean animationRunning = false;

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ExpandableLayout(Context context) {
        this(context, null);
    }
    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Throws if more than one child was inflated. The bar is added after this check, so with
        // no inflated child the count ends at one and measure and layout do nothing.
        if (getChildCount() > 1)
            throw new IllegalArgumentException("ExpandableLayout can only have one direct child.");

        // inflate default more bar and add it after the content child
        mMoreBar = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_more_bar, this, false);
        // The bar layout must contain a TextView with the id android.R.id.toggle, whose text
        // switches between "more" and "less".
        mMoreText = (TextView) mMoreBar.findViewById(android.R.id.toggle);
        mMoreBar.setOnClickListener(this);
        addView(mMoreBar);

    }

    @Override
    public void onClick(final View v) {

        if(!animationRunning){
            final View child = getChildAt(0);
            // The original params are saved here so the child returns to them when the animation
            // ends or is cancelled.
            final ViewGroup.LayoutParams lp = child.getLayoutParams();

            final int width = getWidth();

            // The width is fixed to the current width and the height limit of 1,000,000 px works
            // as unbounded, so the child reports its natural height before the animation starts.
            final int compression =
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int expansion =
                    MeasureSpec.makeMeasureSpec(1000000, MeasureSpec.AT_MOST);

            measure(compression, expansion);

            // For example, collapsed with a child measuring 400 px, it animates from 130 to 400;
            // expanded, it goes from 400 to 130.
            final int fromHeight =  isExpanded ? child.getMeasuredHeight() : mCompressedChildHeight;
            final int endHeight = isExpanded ? mCompressedChildHeight : child.getMeasuredHeight();

            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);

            anim.setDuration(500);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    Float value = (Float) animation.getAnimatedValue();
                    // Both branches do the same linear step: from 130 to 400 at value 0.5 gives
                    // 130 + 135 = 265 px. The child gets new LinearLayout.LayoutParams each frame.
                    if (endHeight > fromHeight) {
                        float dhTotal = endHeight - fromHeight;
                        child.setLayoutParams(new LinearLayout.LayoutParams(width, fromHeight + Math.round(value.floatValue() * dhTotal)));
                    } else {
                        float dhTotal = fromHeight - endHeight;
                        child.setLayoutParams(new LinearLayout.LayoutParams(width, fromHeight - Math.round(value.floatValue() * dhTotal)));
                    }
                }
            });

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationRunning = true;
                    // The state flips when the animation starts, so the bar text shows the state
                    // being entered and not the one being left.
                    isExpanded = !isExpanded;

                    if (isExpanded) {
                        mMoreText.setText(R.string.info_sidepanel_less);
                    } else {
                        mMoreText.setText(R.string.info_sidepanel_more);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationRunning = false;
                    // With the original params back, requestLayout lets onMeasure choose the
                    // height again from isExpanded.
                    child.setLayoutParams(lp);
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationRunning = false;
                    child.setLayoutParams(lp);
                    requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            anim.start();


        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getPaddingLeft();
        int h = getPaddingTop();

        if (getChildCount() == 2) {
            // get the real content view
            View child = getChildAt(0);
            // measure the child
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            w = Math.max(w, getPaddingLeft() + child.getMeasuredWidth());

            // Content shorter than 130 px never shows the bar, so it cannot be toggled.
            if (child.getMeasuredHeight() < mCompressedChildHeight) {
                mMoreBar.setVisibility(View.GONE);
            }
            else {
                mMoreBar.setVisibility(View.VISIBLE);
            }


            // For example, collapsed with a 400 px child, the height is paddingTop + 130 + bar
            // height + paddingBottom.
            if(isExpanded || animationRunning || child.getMeasuredHeight() < mCompressedChildHeight)
                h += child.getMeasuredHeight();
            else
                h += mCompressedChildHeight;

            if (mMoreBar.getVisibility() != GONE) {
                measureChild(mMoreBar, widthMeasureSpec, heightMeasureSpec);
                h += mMoreBar.getMeasuredHeight();
            }
        }

        h += getPaddingBottom();

        // set our dimensions!
        setMeasuredDimension(resolveSize(w + getPaddingRight(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 2) {

            View child = getChildAt(0);
            int measuredHeight;

            // This rule must match the one in onMeasure, or the child's bounds would differ from
            // the size that was measured.
            if(isExpanded || animationRunning || child.getMeasuredHeight() < mCompressedChildHeight)
                measuredHeight = child.getMeasuredHeight();
            else
                measuredHeight = mCompressedChildHeight;


            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + measuredHeight);

            if (mMoreBar.getVisibility() != GONE) {
                // Lay out the more bar under the content.
                int tl = getPaddingLeft();
                int tt = getPaddingTop() + measuredHeight;
                int tr = tl + mMoreBar.getMeasuredWidth();
                int tb = tt + mMoreBar.getMeasuredHeight();

                mMoreBar.layout(tl, tt, tr, tb);
            } else {
                // A hidden bar gets empty bounds so it takes no space and receives no touches.
                mMoreBar.layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result;
        // When collapsed and the bar has a height, the content child is clipped to the area above
        // the bar, so it does not draw under the bar.
        if (mMoreBar.getMeasuredHeight() > 0 && !isExpanded && child != mMoreBar) {
            int save = canvas.save();
            int w = getWidth();
            int h = getHeight();
            // Clip the content.
            final int titleRowHeight = mMoreBar.getHeight();
            canvas.clipRect(0, 0, w, h - titleRowHeight);
            // Draw the view.
            result = super.drawChild(canvas, child, drawingTime);
            // Restore the work area.
            canvas.restoreToCount(save);
        } else {
            result = super.drawChild(canvas, child, drawingTime);
        }
        return result;
    }


}
