/*
 * A Button whose background is a filled rounded rectangle in the color given to the constructor,
 * with text in the given text color. The fill color is kept in a field that the inner shape reads
 * on every draw.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.widget.Button;

import com.sohu.cyan.android.sdk.util.DensityUtils;

public class BorderRadiusButton extends Button {

	private int fillColor;

	public BorderRadiusButton(Context context, int color, int textColor) {
		super(context);
		this.fillColor = color;
		this.setBackgroundDrawable(new ShapeDrawable(new RoundRectFillShape()));
		this.setTextColor(textColor);
	}

	/**
	 * Fills a rectangle inset 1 dp from each edge, with 2 dp corner radii. For example, at 2 px
	 * per dp on a 200x80 canvas, it spans (2,2) to (198,78) with 4 px corners.
	 */
	private class RoundRectFillShape extends Shape {

		public RoundRectFillShape() {
			super();
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			int circlePointRadius = DensityUtils.dpToPx(getContext(), 1);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			paint.setStrokeWidth(circlePointRadius);
			RectF rect = new RectF(new Rect(circlePointRadius,
					circlePointRadius, canvas.getWidth() - circlePointRadius,
					canvas.getHeight() - circlePointRadius));
			canvas.drawRoundRect(rect, DensityUtils.dpToPx(getContext(), 2),
					DensityUtils.dpToPx(getContext(), 2), paint);
		}

	}

}
