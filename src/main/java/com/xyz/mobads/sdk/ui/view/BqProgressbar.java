/*
 * Draws a round countdown button and drives it with a Handler on the main looper. reStart records
 * the start time and posts a tick that redraws every 100 ms until the elapsed time reaches
 * timeMillis; then finish stops the tick and calls the listener. A tap ends the countdown early
 * through the same finish. The finished flag lets onFinish fire once per start. onDraw computes
 * the filled arc from the elapsed fraction, so the ring grows with each redraw.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.xyz.mobads.sdk.listener.OnFinishProgressListener;

/**
 * The skip button of a splash ad: a disc with a text ("跳过") and a ring that fills while the
 * countdown runs. The countdown's end, or a tap, reports onFinish once.
 */
public class BqProgressbar extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int outLineColor = Color.TRANSPARENT, inCircleColor = Color.GRAY, progressColor = Color.RED;
    private int textColor = Color.WHITE, lineWidth = 3;
    private float textSizeSp = 12;
    private String text = "";
    private long timeMillis, startTime;
    /**
     * Starts as true, so a view that was never started draws a full ring, and a tap before reStart
     * reports nothing.
     */
    private boolean finished = true;
    private OnFinishProgressListener listener;
    /**
     * finish sets finished before the requested redraw happens, so the last frame shows a full
     * ring.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (SystemClock.uptimeMillis() - startTime >= timeMillis) {
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    public BqProgressbar(Context context) {
        this(context, null);
    }

    public BqProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOutLineColor(int color) { outLineColor = color; }
    public void setInCircleColor(int color) { inCircleColor = color; }
    public void setProgressColor(int color) { progressColor = color; }
    public void setProgressLineWidth(int width) { lineWidth = width; }
    public void setText(String text) { this.text = text; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float sp) { textSizeSp = sp; }
    public void setTimeMillis(long timeMillis) { this.timeMillis = timeMillis; }
    public void setFinishProgressListener(OnFinishProgressListener listener) { this.listener = listener; }

    /** Starts the countdown from the full time. */
    public void reStart() {
        // Drops any pending tick first, so calling reStart mid-countdown never leaves two ticks
        // running.
        handler.removeCallbacks(tick);
        finished = false;
        startTime = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    private void finish() {
        // Stops ticking whether the time ran out or the view was tapped; the flag then keeps a
        // later tap from reporting a second time.
        handler.removeCallbacks(tick);
        if (!finished) {
            finished = true;
            if (listener != null) listener.onFinish();
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick once the view leaves the window, so the countdown no longer ends by
        // itself; finished stays as it was.
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40 dp on each side; resolveSize keeps that unless the parent sets an exact size
        // or a smaller limit.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 40 px view with lineWidth 3, r is 20 and half is 1.5. The ring is stroked at
        // radius 18.5, spanning 17 to 20, so it touches the edge. The inner disc has radius 17.
        float r = Math.min(getWidth(), getHeight()) / 2f, half = lineWidth / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - lineWidth, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - half, paint);
        // Elapsed fraction, capped at 1: 1500 ms into 3000 ms gives 0.5, a 180 degree arc. A zero
        // or negative time counts as done, which avoids dividing by zero.
        float done = timeMillis <= 0 ? 1 : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) timeMillis);
        paint.setColor(progressColor);
        RectF ring = new RectF(getWidth() / 2f - r + half, getHeight() / 2f - r + half, getWidth() / 2f + r - half, getHeight() / 2f + r - half);
        // The arc starts at -90 degrees, the top, and sweeps clockwise.
        canvas.drawArc(ring, -90, 360 * (finished ? 1 : done), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
        // Moving the baseline down by half of ascent plus descent puts the text's vertical middle
        // on the view's centre.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
