/*
 * Caps the height that this LinearLayout is measured with at a pixel limit taken from AdConfig's
 * ad padding. Each constructor reads that limit once. Each pass through onMeasure rewrites only
 * the height spec before LinearLayout measures its children.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.ad.AdConfig;

public class AdLayout extends LinearLayout {

    /**
     * Height cap in pixels. It is set only by initMaxHeight during construction, so a later change
     * in AdConfig reaches only views created after that change.
     */
    private int maxHeight;

    public AdLayout(@NonNull Context context) {
        super(context);
        initMaxHeight();
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initMaxHeight();
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMaxHeight();
    }

    private void initMaxHeight() {
        maxHeight = AdConfig.getInstance().getAdPaddingPx();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int targetSize = size;

        // Each mode gets the same clamp: EXACTLY 300 with maxHeight 120 becomes 120. The mode is
        // passed on unchanged, except that UNSPECIFIED, which has no size, becomes AT_MOST
        // maxHeight.
        if(mode == MeasureSpec.EXACTLY) {
            if(size <= maxHeight)
                targetSize = size;
            else
                targetSize = maxHeight;
        }

        if(mode == MeasureSpec.UNSPECIFIED) {
            targetSize = maxHeight;
            mode = MeasureSpec.AT_MOST;
        }

        // Here targetSize is either the original size or maxHeight from the UNSPECIFIED branch.
        // For example, AT_MOST 80 with maxHeight 120 stays 80, and AT_MOST 300 becomes 120.
        if(mode == MeasureSpec.AT_MOST) {
            if(targetSize <= maxHeight)
                targetSize = targetSize;
            else
                targetSize = maxHeight;
        }

        // The width spec passes through untouched, so only the vertical constraint changes.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetSize, mode));
    }
}
