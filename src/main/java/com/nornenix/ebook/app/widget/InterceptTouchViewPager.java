package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the reader's catalogue drawer (catalogue and bookmarks).
 */
public class InterceptTouchViewPager extends ViewPager {
    public InterceptTouchViewPager(Context context) {
        super(context);
    }

    public InterceptTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
