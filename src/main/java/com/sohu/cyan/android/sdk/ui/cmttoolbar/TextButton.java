/*
 * Draws the toolbar's tappable comment prompt: a button with a fixed label, light gray text, and a
 * custom background of a gray rounded border around a white fill. The constructor sets its look
 * and its weighted size. Clicking does nothing until bindEditComment wires it to
 * CyanSdk.editComment, which ToolBarLayout does once the topic id is known.
 */
package com.sohu.cyan.android.sdk.ui.cmttoolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.DensityUtils;

@SuppressLint("ViewConstructor")
public class TextButton extends Button {

	public TextButton(Context context) {
		super(context);
		// ToolBarLayout.bindTopic finds this button with findViewById(9002).
		this.setId(9002);
		this.setBackgroundDrawable(new ShapeDrawable(new BorderShape()));
		this.setText("我来说两句");
		String red = "DA";
		// Parsing "DA" in base 16 gives 218, so the text is rgb(218,218,218). BorderShape parses
		// the same value for its border.
		int red2 = Integer.parseInt(red, 16);
		this.setTextColor(Color.rgb(red2, red2, red2));
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		// A width of zero with weight 2 lets the parent LinearLayout size the button from leftover
		// space, in proportion to the weights of its siblings.
		LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0,
				DensityUtils.dpToPx(context, 30),2);

		this.setLayoutParams(rlp);
		this.setTextSize(16);
		this.setPadding(DensityUtils.dpToPx(context, 10), 0,
				DensityUtils.dpToPx(context, 5), 0);

	}

	/**
	 * topicId comes from the loaded topic response. The trailing 0 and null are passed to
	 * editComment unchanged on each click.
	 */
	public void bindEditComment(final long topicId) {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CyanSdk.getInstance(getContext()).editComment(getContext(),
						topicId,0,null);
			}
		});

	}

	/**
	 * Paints twice with the same Paint: first a 1 dp gray stroke, then a white fill inset by one
	 * more stroke width, so the fill sits inside the border.
	 */
	private class BorderShape extends Shape {

		public BorderShape() {
			super();
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			int circlePointRadius = DensityUtils.dpToPx(getContext(), 1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(circlePointRadius);
			String red = "DA";
			int red2 = Integer.parseInt(red, 16);
			paint.setColor(Color.rgb(red2, red2, red2));
			// The inset keeps the whole stroke on the canvas. For example, at 3 px per dp on a
			// 300x90 canvas, the border rectangle runs from (3,3) to (297,87).
			RectF rect = new RectF(new Rect(circlePointRadius,
					circlePointRadius, canvas.getWidth() - circlePointRadius,
					canvas.getHeight() - circlePointRadius));
			canvas.drawRoundRect(rect, circlePointRadius, circlePointRadius,
					paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// In the same example the fill covers (6,6) to (294,84), just inside the stroke.
			RectF rect1 = new RectF(new Rect(2 * circlePointRadius,
					2 * circlePointRadius, canvas.getWidth() - 2 * circlePointRadius,
					canvas.getHeight() - 2 * circlePointRadius));
			canvas.drawRoundRect(rect1, circlePointRadius, circlePointRadius,
					paint);
		}

	}

}
