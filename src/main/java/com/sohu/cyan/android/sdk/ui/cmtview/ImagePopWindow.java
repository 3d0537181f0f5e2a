/*
 * A black RelativeLayout with one ImageView centred both ways. The ImageView can be found with the
 * static imageViewId.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImagePopWindow extends RelativeLayout  {

	public static int imageViewId=9016;
	
	public ImagePopWindow(Context context) {
		super(context);
		ImageView imageView = new ImageView(context);
		imageView.setId(imageViewId);
		LayoutParams layp2 = new LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layp2.addRule(CENTER_VERTICAL);
		layp2.addRule(CENTER_HORIZONTAL);
		this.addView(imageView, layp2);
		this.setBackgroundColor(Color.BLACK);
	}

}
