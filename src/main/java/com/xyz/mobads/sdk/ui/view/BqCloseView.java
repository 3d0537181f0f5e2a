/*
 * Draws a round close button entirely in code, with no image resources. The size given to the
 * constructor sets both measured sides, the stroke width and where the cross ends.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * An ad's close button: a grey disc with a white cross, size x size pixels.
 */
public class BqCloseView extends View {
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BqCloseView(Context context, int size) {
        super(context);
        this.size = size;
        // The stroke scales with the size but is never thinner than 2 px: size 40 gives 4 px, and
        // size 12 gives 1.2, raised to 2.
        paint.setStrokeWidth(Math.max(2, size / 10f));
        setContentDescription("关闭");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints, so the button keeps exactly size x size.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The value d insets each end of the cross by 30% of the size; for size 40 both lines run
        // from 12 to 28 px.
        float r = size / 2f, d = size * 0.3f;
        paint.setColor(Color.parseColor("#99000000"));
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(d, d, size - d, size - d, paint);
        canvas.drawLine(size - d, d, d, size - d, paint);
    }
}
