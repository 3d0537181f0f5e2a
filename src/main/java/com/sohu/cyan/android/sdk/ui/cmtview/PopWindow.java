/*
 * Builds a small bar holding one reply button with the label "回复". The button gets ListItem's
 * replyButtonId so click handlers can find it, and the two colors are passed unchanged to
 * BorderRadiusButton.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class PopWindow extends LinearLayout{
	public PopWindow(Context context) {
		super(context);
		
		BorderRadiusButton reply = new BorderRadiusButton(context, Color.BLACK,Color.WHITE);
		reply.setId(ListItem.replyButtonId);
		reply.setText("回复");
		reply.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(reply,lp);
	}

}
