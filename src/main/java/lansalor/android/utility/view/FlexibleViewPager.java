/*
 * ViewPager whose touch swiping can be switched off and which builds every page as soon as the
 * adapter is set.
 */
package lansalor.android.utility.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FlexibleViewPager extends ViewPager {
    private boolean enabled;

    public FlexibleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is disabled, touches are neither handled nor intercepted, so child views
        // still receive them. setCurrentItem keeps working.
        return this.enabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.enabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Forces the adapter to instantiate every page before it is attached,
     * instead of relying on {@link #setOffscreenPageLimit(int)}.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.instantiateItem(this, i);
        }
        // Ends the adapter's update pass for the pages just created, before the pager attaches the
        // adapter.
        adapter.finishUpdate(this);
        super.setAdapter(adapter);
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
