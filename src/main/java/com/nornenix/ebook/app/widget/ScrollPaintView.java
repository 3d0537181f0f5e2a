package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nornenix.ebook.app.utils.DisplayUtils;

/**
 * The auto-read overlay: a line runs down the page; below it stays the picture of the page
 * before (setImage), above it the page underneath shows. At the bottom the listener turns the
 * page. A tap pauses the line and tells the listener (which shows the auto-read menu).
 */
public class ScrollPaintView extends View {
    public interface ScrollPaintListener {
        void onScrollComplete();

        void onScrollPlayStateChanged(boolean playing);
    }

    private static final long FRAME_MS = 50;
    private final Paint linePaint = new Paint();
    private final Rect rect = new Rect();
    private ScrollPaintListener listener;
    private Bitmap image;
    private int lineY;
    private int topPadding;
    /** dp the line moves each frame. */
    private int speed = 2;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            lineY += Math.max(1, Math.round(DisplayUtils.dpToPx(speed)));
            invalidate();
            if (lineY >= getHeight()) {
                running = false;
                if (listener != null) {
                    listener.onScrollComplete();
                }
            } else {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public ScrollPaintView(Context context) {
        this(context, null);
    }

    public ScrollPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#3498DB"));
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(2));
    }

    public void setScrollPaintCompleteListener(ScrollPaintListener listener) {
        this.listener = listener;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public void setScrollSpeed(int speed) {
        this.speed = Math.max(1, speed);
    }

    public void start() {
        removeCallbacks(step);
        running = true;
        postDelayed(step, FRAME_MS);
    }

    public void stop() {
        running = false;
        removeCallbacks(step);
    }

    public boolean isRunning() {
        return running;
    }

    /** The line back at the top. */
    public void reset() {
        lineY = topPadding;
        invalidate();
    }

    /** After a turn of the screen. */
    public void resetSize() {
        requestLayout();
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null && lineY < getHeight()) {
            rect.set(0, lineY, getWidth(), getHeight());
            canvas.drawBitmap(image, rect, rect, null);
        }
        canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            stop();
            if (listener != null) {
                listener.onScrollPlayStateChanged(true);
            }
        }
        return true;
    }
}
