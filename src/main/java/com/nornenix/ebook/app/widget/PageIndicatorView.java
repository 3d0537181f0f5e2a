/*
 * Draws a horizontal row of dots centred in the view, one per page, filling the dot at
 * selectedPage with R.color.app_normal_color and the rest with light grey. setPageCount also moves
 * the selection back to the first page. Both setters call invalidate, so onDraw repaints with the
 * new state.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.R;

/**
 * A row of dots under a pager, one per page; the selected page's dot is filled with the app colour.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int selectedPage;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        selectedPage = 0;
        invalidate();
    }

    public void setSelectedPage(int page) {
        selectedPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is 3dp and the gap between dot centres is four radii. At density 2 the radius
        // is 6px and the gap is 24px.
        float radius = 3 * getResources().getDisplayMetrics().density, gap = 4 * radius;
        // x is the centre of the first dot, placed so the whole row is centred. For a width of
        // 300, 5 pages and a gap of 24: (300 - 4*24) / 2 = 102. With pageCount 0 the loop below
        // draws nothing.
        float x = (getWidth() - (pageCount - 1) * gap) / 2, y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            // A selectedPage outside 0..pageCount-1 matches no dot, so every dot is grey.
            paint.setColor(i == selectedPage ? getResources().getColor(R.color.app_normal_color) : 0xFFCCCCCC);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }
}
