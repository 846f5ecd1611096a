/*
 * A row layout that can collapse to a one-pixel height with its content gone, and can open a gap
 * above its content by animating its top padding while showing a divider view. The divider and
 * content children are looked up by id on every layout pass, so hide, show, expand and contract
 * need at least one layout to have run first. The isExpanded flag makes repeated expand or
 * contract calls no-ops.
 */
package jallador.videoplayer.gom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

import jallador.videoplayer.gom.R;

public class DnDRootView extends LinearLayout {

    private static final int ANIMATION_DURATION = 200;

    private View mDividerView;
    private View mContent;
    private boolean isExpanded = false;

    public DnDRootView(Context context) {
        super(context);
    }

    public DnDRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DnDRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // These stay null until the first onLayout; they are looked up again on each pass, so the
        // views with these ids must be inside this row.
        mDividerView = findViewById(R.id.item_fake_divider);
        mContent = findViewById(R.id.item_root);
    }

    public void hide() {
        setLayoutHeight(1);
        mContent.setVisibility(View.GONE);
    }

    public void show() {
        setLayoutHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        mContent.setVisibility(View.VISIBLE);
    }

    public void setLayoutHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Requires existing layout params, so the row must already belong to a parent.
        params.height = height;
        setLayoutParams(params);
    }

    public int getLayoutHeight() {
        return getLayoutParams().height;
    }

    public void expand(boolean animation, int heightToExpand) {

        if (!isExpanded) {
            mDividerView.setVisibility(View.VISIBLE);

            if (animation) {
                // The "paddingTop" property is driven by reflection through setPaddingTop(int)
                // below; renaming that method would stop the animation from moving the row.
                ObjectAnimator anim = ObjectAnimator.ofInt(this, "paddingTop", 0, heightToExpand);
                anim.setDuration(ANIMATION_DURATION);
                anim.start();
            } else {
                setPaddingTop(heightToExpand);
            }

            isExpanded = true;
        }
    }

    public void contract(boolean animaton) {
        if (isExpanded()) {

            mDividerView.setVisibility(View.GONE);

            if (animaton) {
                // With no top padding, nothing is animated, but the divider is still hidden and
                // the state still becomes contracted.
                if (getPaddingTop() > 0) {
                    ObjectAnimator anim = ObjectAnimator.ofInt(this, "paddingTop", getPaddingTop(), 0);
                    anim.setDuration(ANIMATION_DURATION);
                    anim.start();
                }
            } else {
                setPaddingTop(0);
            }

            isExpanded = false;
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setPaddingTop(int padding) {
        // Also sets left, right and bottom padding to 0, so any padding from XML is lost.
        setPadding(0, padding, 0, 0);
    }
}
