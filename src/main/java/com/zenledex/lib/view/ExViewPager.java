package com.zenledex.lib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that can loop: with looping on, a page before the first or past the last wraps round.
 */
public class ExViewPager extends ViewPager {

    private boolean mLooping = false;

    public ExViewPager(Context context) {
        super(context);
    }

    public ExViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public void setCurrentItem(int item) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (mLooping && count > 0) {
            item = (item % count + count) % count;
        }
        super.setCurrentItem(item);
    }
}
