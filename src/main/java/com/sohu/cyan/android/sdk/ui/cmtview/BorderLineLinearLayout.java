/*
 * A white LinearLayout that draws one 1 dp light gray line along its top or bottom edge. The
 * constructor's side value picks the edge; any value other than 0 or 3 draws no line.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.util.DensityUtils;

public class BorderLineLinearLayout extends LinearLayout {

	Paint borderPaint = new Paint();
	private int side;

	public BorderLineLinearLayout(Context context, int side) {
		super(context);
		this.side = side;
		this.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int borderWidth = DensityUtils.dpToPx(getContext(), 1);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		// Parsing "ED" in base 16 gives 237, so the line is rgb(237,237,237).
		String red = "ED";
		int red2 = Integer.parseInt(red, 16);
		borderPaint.setColor(Color.rgb(red2, red2, red2));
		super.onDraw(canvas);
		// side 0 draws the top border, side 3 the bottom border
		switch (side) {
		case 0:
			canvas.drawLine(0, 0, getWidth() - 1, 0, borderPaint);
			break;
		case 3:
			// The line sits at y = getHeight(). Since the stroke is centred on that line, only its
			// upper half falls inside the view.
			canvas.drawLine(0, getHeight(), getWidth() - 1, getHeight(),
					borderPaint);
			break;
		default:
			break;
		}
	}

}
