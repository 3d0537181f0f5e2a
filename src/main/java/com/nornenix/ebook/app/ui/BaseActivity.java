package com.nornenix.ebook.app.ui;

import android.view.MotionEvent;

/**
 * The base of the screens that can be swiped away: a drag that starts at the left edge and ends
 * more than a third of the screen to the right finishes the screen, unless the gesture is turned
 * off with getSwipeBackLayout().setEnableGesture(false).
 */
public abstract class BaseActivity extends NoBackBaseActivity {
    private final SwipeBackLayout swipeBackLayout = new SwipeBackLayout();
    private boolean swipeEnabled = true;
    private float swipeStartX = -1;

    public class SwipeBackLayout {
        public void setEnableGesture(boolean enable) {
            swipeEnabled = enable;
        }
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    public void scrollToFinishActivity() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float width = getWindow().getDecorView().getWidth();
        boolean swipedBack = false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean atEdge = ev.getX() < 20 * getResources().getDisplayMetrics().density;
            swipeStartX = swipeEnabled && atEdge ? ev.getX() : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            swipedBack = swipeStartX >= 0 && ev.getX() - swipeStartX > width / 3;
            swipeStartX = -1;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (swipedBack) {
            scrollToFinishActivity();
        }
        return handled;
    }
}
