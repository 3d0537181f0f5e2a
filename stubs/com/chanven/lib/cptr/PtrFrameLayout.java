/* Stand-in for the chanven pull-to-refresh library (com.chanven.lib.cptr): a layout whose content
 * (its last child) can be pulled down; released past the header's height it starts a refresh,
 * which lasts until refreshComplete. */
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {
    protected static final int STATE_IDLE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;

    private PtrHandler handler;
    private View header;
    private final int touchSlop;
    protected final int headerHeight;
    private boolean refreshing, dragging, disableWhenHorizontalMove;
    private float downX, downY;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header height is fixed at 56dp here, while the library measures the header view
        // itself.
        headerHeight = (int) (56 * getResources().getDisplayMetrics().density);
    }

    protected void setHeaderView(View view) {
        header = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        offsetContent(0);
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    /** A pull that moves more sideways than down is left to the content (e.g. a banner pager). */
    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Starts a refresh as if the content had been pulled and released. */
    public void autoRefresh() {
        if (!refreshing) {
            startRefresh();
        }
    }

    public void refreshComplete() {
        refreshing = false;
        offsetContent(0);
        onStateChanged(STATE_IDLE);
    }

    /** Called as the pull moves through its states; the classic layout shows it in its header. */
    protected void onStateChanged(int state) {
    }

    private void startRefresh() {
        refreshing = true;
        // Offsets jump straight to their target in this stub, while the library scrolls the
        // content there and back with an animation.
        offsetContent(headerHeight);
        onStateChanged(STATE_REFRESHING);
        if (handler != null) {
            handler.onRefreshBegin(this);
        }
    }

    private View getContent() {
        int count = getChildCount();
        View last = count > 0 ? getChildAt(count - 1) : null;
        return last == header ? null : last;
    }

    private void offsetContent(float offset) {
        View content = getContent();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (header != null) {
            header.setTranslationY(offset - headerHeight);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (!isEnabled() || handler == null || content == null || refreshing) {
            return super.dispatchTouchEvent(ev);
        }
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dy > touchSlop && !(disableWhenHorizontalMove && Math.abs(dx) > dy)
                        && handler.checkCanDoRefresh(this, content, header)) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // The drag is simply halved here, while the library divides it by its own
                    // configurable resistance.
                    float offset = Math.max(0, dy / 2);
                    offsetContent(offset);
                    onStateChanged(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (content.getTranslationY() >= headerHeight) {
                        startRefresh();
                    } else {
                        refreshComplete();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
