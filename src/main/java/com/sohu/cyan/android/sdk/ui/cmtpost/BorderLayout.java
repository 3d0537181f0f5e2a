/*
 * A white layout that draws a 1 dp light gray line along its top or bottom edge; any side other
 * than 0 or 3 draws no line.
 */
package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.sohu.cyan.android.sdk.util.DensityUtils;

/**
 * The RelativeLayout twin of BorderLineLinearLayout: side 0 draws a line on top, side 3 at the
 * bottom.
 */
public class BorderLayout extends RelativeLayout {

	Paint borderPaint = new Paint();
	private int side;

	public BorderLayout(Context context, int side) {
		super(context);
		this.side = side;
		// Giving the layout a background also makes it call onDraw, which a ViewGroup otherwise
		// skips when it has nothing to draw.
		this.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));
		borderPaint.setColor(Color.rgb(0xED, 0xED, 0xED));
		// The line is drawn after super.onDraw, so the background does not cover it.
		super.onDraw(canvas);
		if (side == 0) {
			canvas.drawLine(0, 0, getWidth() - 1, 0, borderPaint);
		} else if (side == 3) {
			canvas.drawLine(0, getHeight(), getWidth() - 1, getHeight(), borderPaint);
		}
	}

}
