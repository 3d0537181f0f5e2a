package com.nornenix.ebook.app.widget.viewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's page list: one page per item, side by side and snapping page by page
 * (horizontal), or one below another, scrolling freely (vertical). It tells its listeners each
 * time another page becomes the current one, and, scrolling vertically, when an end is reached.
 */
public class RecyclerViewPager extends RecyclerView {
    public enum ViewPagerType {horizontal, vertical}

    public interface ScrollListener {
        void onTopReached();

        void onBottomReached();

        /** lookAhead: the page is before the one that was current (the reader went back). */
        void onPageScrolled(int position, boolean settled, boolean lookAhead);

        void onPageSettled(int position);
    }

    private final List<ScrollListener> listeners = new ArrayList<>();
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private ViewPagerType type;
    private int currentPosition;
    /** Set while the pages are being changed: the user's swipes wait. */
    private boolean changing;
    private boolean voice;
    private boolean slowScroll;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollType(ViewPagerType.horizontal);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != SCROLL_STATE_IDLE) {
                    return;
                }
                int position = findCenterPosition();
                if (position != NO_POSITION && position != currentPosition) {
                    changePage(position, true);
                }
                if (type == ViewPagerType.vertical) {
                    for (ScrollListener listener : new ArrayList<>(listeners)) {
                        if (!canScrollVertically(-1)) {
                            listener.onTopReached();
                        }
                        if (!canScrollVertically(1)) {
                            listener.onBottomReached();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (type == ViewPagerType.vertical && getScrollState() != SCROLL_STATE_IDLE) {
                    int position = findCenterPosition();
                    if (position != NO_POSITION && position != currentPosition) {
                        changePage(position, false);
                    }
                }
            }
        });
    }

    private int findCenterPosition() {
        View child = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }

    private void changePage(int position, boolean settled) {
        boolean back = position < currentPosition;
        currentPosition = position;
        for (ScrollListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(position, settled, back);
            if (settled) {
                listener.onPageSettled(position);
            }
        }
    }

    public void addScrollListener(ScrollListener listener) {
        listeners.add(listener);
    }

    public ViewPagerType getViewPagerType() {
        return type;
    }

    public void setScrollType(ViewPagerType type) {
        this.type = type;
        boolean horizontal = type == ViewPagerType.horizontal;
        setLayoutManager(new LinearLayoutManager(getContext(), horizontal ? HORIZONTAL : VERTICAL, false));
        snapHelper.attachToRecyclerView(horizontal ? this : null);
        if (getAdapter() != null && currentPosition < getAdapter().getItemCount()) {
            super.scrollToPosition(currentPosition);
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** Moves to the page at once; it becomes the current one (also when it was already). */
    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        changePage(position, true);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics) * (slowScroll ? 4 : 1);
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    /** Auto-read: the pages glide slowly into place. */
    public void setUpSmoothScroll(boolean slow) {
        this.slowScroll = slow;
    }

    /** true while the presenter changes the pages, false once they are in place. */
    public void setScrollEnabled(boolean changing) {
        this.changing = changing;
    }

    /** Whether the pages are being changed (see setScrollEnabled). */
    public boolean isScrollable() {
        return changing;
    }

    /** While the page is read aloud, the user's swipes are held back. */
    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !changing && !voice && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return changing || voice || super.onTouchEvent(e);
    }
}
