/*
 * Draws the pager adapter's page titles around the pager's current scroll position and passes the
 * pager's page events on to an optional second listener. setViewPager makes the indicator the
 * pager's own listener. From then on, onPageScrolled, onPageSelected and onPageScrollStateChanged
 * keep mCurrentPage, mPageOffset and mScrollState up to date, and onDraw turns the page plus
 * offset into title positions. Until a pager with an adapter is set, onDraw draws nothing, and
 * setCurrentItem needs setViewPager to have been called first.
 */
package afzkl.development.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the pager's page titles (PagerAdapter.getPageTitle) in a strip: the current page's title
 * in the middle with a line under it, its neighbours at the edges. The titles move along while
 * the pager scrolls. Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class TitlePageIndicator extends View implements PageIndicator {
	private static final int COLOR_SELECTED = 0xFF33B5E5;
	private static final int COLOR_TEXT = 0xFF888888;

	/**
	 * Screen density scale: the text size, margins and line heights below are given in dp and
	 * multiplied by it to get pixels.
	 */
	private final float mDensity;
	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFooter = new Paint();
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * The page at the left of the current scroll; onDraw adds mPageOffset, a fraction from 0
	 * towards the next page.
	 */
	private int mCurrentPage;
	private float mPageOffset;
	/**
	 * Read by onPageSelected to decide whether to take the selected page directly.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mPaintText.setTextSize(15 * mDensity);
		mPaintFooter.setColor(COLOR_SELECTED);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any listener the pager had, so other code must register through
		// setOnPageChangeListener to keep getting page events.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// mViewPager must already be set here.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Titles and the page count are read from the adapter on every draw, so a redraw is
		// enough.
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// For example, a scroll halfway from page 2 to page 3 arrives as position 2 and offset
		// 0.5, and onDraw centres on 2.5.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While scrolling, onPageScrolled keeps the position
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			// When idle, no scroll events follow, so the selected page is taken at once with no
			// offset.
			mCurrentPage = position;
			mPageOffset = 0;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mPaintText.getFontMetrics();
		// The text height from ascent to descent, plus 19 dp of room for the margin and the bottom
		// lines, plus padding.
		int height = (int) (fm.descent - fm.ascent + 19 * mDensity) + getPaddingTop() + getPaddingBottom();
		// The width is whatever the parent offers; resolveSize keeps the height within an exact or
		// at-most limit from the parent.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
		if (adapter == null) {
			return;
		}
		float width = getWidth();
		float height = getHeight();
		float margin = 8 * mDensity;
		// ascent is negative, so subtracting it puts the top of the text one margin below the top
		// padding.
		float baseline = getPaddingTop() + margin - mPaintText.ascent();
		float position = mCurrentPage + mPageOffset;
		// Rounding moves the highlight halfway through a scroll: a position of 2.6 highlights page
		// 3.
		int selected = Math.round(position);
		for (int i = 0; i < adapter.getCount(); i++) {
			// The middle title is i == position; its neighbours are half a width away
			float distance = i - position;
			// An open range three pages wide holds at most three pages, so at most three titles
			// are drawn. For example, at 2.5 pages 1 and 4 are 1.5 away and are skipped.
			if (Math.abs(distance) >= 1.5f) {
				continue;
			}
			CharSequence title = adapter.getPageTitle(i);
			String text = title != null ? title.toString() : "";
			float textWidth = mPaintText.measureText(text);
			// Example: width 480 and position 2.0; page 3 has distance 1, so its title would be
			// centred on x = 480, the right edge, before the clamp below.
			float left = width / 2 + distance * width / 2 - textWidth / 2;
			// Neighbours stop at the edges, so that their titles stay readable
			left = Math.max(margin, Math.min(width - margin - textWidth, left));
			mPaintText.setColor(i == selected ? COLOR_SELECTED : COLOR_TEXT);
			mPaintText.setFakeBoldText(i == selected);
			canvas.drawText(text, left, baseline, mPaintText);
			if (i == selected) {
				// A 3 dp bar along the bottom, exactly as wide as the selected title.
				canvas.drawRect(left, height - 3 * mDensity, left + textWidth, height, mPaintFooter);
			}
		}
		// A 1 dp line across the whole width at the bottom, drawn after the titles.
		canvas.drawRect(0, height - mDensity, width, height, mPaintFooter);
	}
}
