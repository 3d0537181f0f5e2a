/*
 * Adds a draggable fast-scroll thumb to a RecyclerView. draw paints the thumb over the list at a
 * height proportional to the scroll offset. onInterceptTouchEvent claims a down event in the
 * rightmost 24dp strip, and onTouchEvent then maps each finger height to an adapter position until
 * the finger lifts or the gesture is cancelled. The dragging flag links the two touch methods.
 * Both the thumb drawing and the touch claim require canFastScroll.
 */
package com.nornenix.ebook.app.widget.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * A RecyclerView with a thumb on its right edge: pressing the edge and dragging jumps through the
 * list in proportion to the finger's height, and the state listener is told when that starts and
 * ends.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final Paint thumbPaint = new Paint();
    /**
     * Pixel sizes computed from dp: the thumb is 6 by 48dp, and the touch strip on the right edge
     * is 24dp wide.
     */
    private final int thumbWidth, thumbHeight, touchWidth;
    private FastScrollStateListener stateListener;
    private boolean dragging;

    public FastScrollRecyclerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = (int) (6 * density);
        thumbHeight = (int) (48 * density);
        touchWidth = (int) (24 * density);
        thumbPaint.setColor(0x99888888);
    }

    public void setStateChangeListener(FastScrollStateListener listener) {
        stateListener = listener;
    }

    private boolean canFastScroll() {
        // The thumb appears only when the content is more than twice the view's height. It also
        // needs a LinearLayoutManager, which onTouchEvent casts to.
        return computeVerticalScrollRange() > 2 * getHeight() && getLayoutManager() instanceof LinearLayoutManager;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (canFastScroll()) {
            int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
            // For a height of 800, a thumb of 96, a range of 4000 and an offset of 1000: top = 704
            // * 1000 / 4000 = 176. Math.max(range, 1) keeps the divisor above zero.
            float top = (getHeight() - thumbHeight) * computeVerticalScrollOffset() / (float) Math.max(range, 1);
            canvas.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight, thumbPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true takes the gesture from the children, so the following events of this
        // gesture go to onTouchEvent with dragging set.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - touchWidth && canFastScroll()) {
            dragging = true;
            if (stateListener != null) {
                stateListener.onFastScrollStart();
            }
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Outside a thumb drag the list scrolls as usual.
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (stateListener != null) {
                stateListener.onFastScrollEnd();
            }
        } else if (getAdapter() != null) {
            // The fraction is clamped to 0..1, so a finger above or below the view picks the first
            // or last item. At y 400 of a height of 800 with 101 items: (int)(0.5 * 100) = 50.
            float fraction = Math.max(0, Math.min(1, e.getY() / getHeight()));
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset((int) (fraction * (getAdapter().getItemCount() - 1)), 0);
            invalidate();
        }
        return true;
    }
}
