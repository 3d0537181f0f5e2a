/*
 * A TextView that draws a line of the given color and dp width along its bottom edge, under its
 * text.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.util.DensityUtils;

/**
 * 底边画线
 */
public class BorderTextView extends TextView {
	private int lineColor;
	private int lineWidth;
	public BorderTextView(Context context,int lineColor,int width) {
		super(context);
		this.lineColor=lineColor;
		this.lineWidth=width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		// lineWidth is in dp and is converted to pixels on every draw. The line is drawn before
		// super.onDraw, so the text paints over it.
		paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), lineWidth));

		paint.setColor(	lineColor);
		canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);
		
		super.onDraw(canvas);

	}
}
