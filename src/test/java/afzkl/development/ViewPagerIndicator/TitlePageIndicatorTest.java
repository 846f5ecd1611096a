/*
 * Uses Robolectric to check that a TitlePageIndicator attached to a four-page ViewPager draws the
 * titles around the current page and marks the current one in the highlight colour. It also checks
 * that the indicator follows the pager and passes page selections on to its own listener. Titles
 * are read from the canvas calls, not from the view's state.
 */
package afzkl.development.ViewPagerIndicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitlePageIndicatorTest {

	private final List<String> seen = new ArrayList<String>();

	/** Draws the indicator and notes each title, with a * for the highlighted one. */
	private List<String> titlesDrawn(View indicator, final int highlight) {
		final List<String> titles = new ArrayList<String>();
		// The canvas is as wide as the 480 px slot the indicator gets in the layout. Only this
		// drawText overload is recorded, so titles drawn through another overload would be missed.
		indicator.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// A title counts as highlighted only when its paint colour equals the given colour
				// exactly, alpha included.
				titles.add(paint.getColor() == highlight ? "*" + text : text);
			}
		});
		return titles;
	}

	@Test
	public void showsThePageTitlesAndFollowsThePager() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 4;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public CharSequence getPageTitle(int position) {
				return "Page " + position;
			}
		});
		TitlePageIndicator indicator = new TitlePageIndicator(activity);
		indicator.setViewPager(pager);
		// The listener is set on the indicator, not on the pager, so the last assertion checks
		// that the indicator forwards selections.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				seen.add("selected " + position);
			}
		});
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(indicator, new LinearLayout.LayoutParams(480, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(pager, new LinearLayout.LayoutParams(480, 400));
		activity.setContentView(root);
		// Runs pending main-thread work such as layout, so the indicator has a size and the pager
		// a current page before anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[*Page 0, Page 1]", titlesDrawn(indicator, 0xFF33B5E5).toString());
		// Passing false jumps to the page without smooth scrolling, so one idle of the looper is
		// enough before drawing.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Page 1, *Page 2, Page 3]", titlesDrawn(indicator, 0xFF33B5E5).toString());
		assertEquals("[selected 2]", seen.toString());
	}
}
