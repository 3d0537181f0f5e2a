package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.xyz.mobads.sdk.bean.AdSizeManger;

/**
 * The pager of an ad view's images. Touch sliding is off unless setSlideAnimation(true); a
 * fixed size (320x50) keeps its shape when the parent leaves the height open.
 */
public class BqNoScrollViewPager extends ViewPager {
    private final AdSizeManger size;
    private boolean slide;

    public BqNoScrollViewPager(Context context, AdSizeManger size) {
        super(context);
        this.size = size;
    }

    public void setSlideAnimation(boolean slide) {
        this.slide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slide && super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (size.width > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * size.height / size.width;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
