package afzkl.development.ViewPagerIndicator;

import android.support.v4.view.ViewPager;

/**
 * Indicators receive page change events directly, since they are also ViewPager listeners.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    
    /** Binds the indicator to the viewpager. */
    public abstract void setViewPager(ViewPager view);
    
    /**
     * Binds the indicator to the viewpager.
     * @param initialPosition The initial position that the viewpager is showing.
     */
    public abstract void setViewPager(ViewPager view, int initialPosition);
        
    /** 
     * Sets the current page of the indicator.
     * @param position Sets the current page. Used to initialize the position.
     * */
    public abstract void setCurrentItem(int position);
    
    /** Set a page change listener which will receive forwarded events. */
    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    /** 
     * Notify that the viewpager's data has changed.
     * The indicator will update it's view accordingly.
     */
    public abstract void notifyDataSetChanged();
}
