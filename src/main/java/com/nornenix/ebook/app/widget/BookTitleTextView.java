/*
 * Draws a single string at the left padding with the shared PageSizeHolder paint. setText stores
 * the string and requests a redraw.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.ui.book.PageSizeHolder;
import com.nornenix.ebook.app.utils.DisplayUtils;

public class BookTitleTextView extends View {
    private String text;

    /**
     * 30dp. Only half of it is used, as a fixed baseline.
     */
    private int textHeight;

    public BookTitleTextView(Context context) {
        super(context);
        initTextHeight();
    }

    public BookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextHeight();
    }

    public BookTitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextHeight();
    }

    private void initTextHeight() {
        textHeight = DisplayUtils.dpToPxRounded(30);
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(text)) {
            // The baseline is textHeight / 2 in integer pixels, for example 45 / 2 = 22, whatever
            // the view's height. Null or empty text draws nothing.
            canvas.drawText(text, 0 + getPaddingLeft(), textHeight / 2, PageSizeHolder.getInstance().getPaint());
        }
    }

    public void setText(String text) {
        // postInvalidate lets setText be called off the UI thread.
        this.text = text;
        postInvalidate();
    }
}
