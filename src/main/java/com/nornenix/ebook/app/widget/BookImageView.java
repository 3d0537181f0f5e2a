/*
 * An ImageView that keeps a height-to-width ratio whenever exactly one side is fixed. With the
 * default 1.28, the height is 1.28 times the width.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BookImageView extends AppCompatImageView {
    /**
     * Height divided by width. A value of 0 turns the ratio off and sends measuring to the
     * pass-through branch.
     */
    private float aspectRatio = 1.28f;

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the desired width and height
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && aspectRatio != 0) { // Width fixed
            width = widthMeasureSpec;
            // Rounds half up. For example, width EXACTLY 100 gives height (int)(128 + 0.5) = 128.
            height = MeasureSpec.makeMeasureSpec((int) (widthSize * aspectRatio + 0.5f), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && aspectRatio != 0) { // Height fixed
            // Divides instead. For example, height EXACTLY 256 gives width (int)(200 + 0.5) = 200.
            width = MeasureSpec.makeMeasureSpec((int) (heightSize / aspectRatio + 0.5f), MeasureSpec.EXACTLY);
            height = heightMeasureSpec;
        } else { // Otherwise keep the given specs
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect at the next measure pass, since this setter does not request a layout.
     */
    public void setRatio(float ratio) {
        this.aspectRatio = ratio;
    }
}
