/*
 * Lays out one quoted floor of a comment thread on a light gray background. A bold floor number
 * sits at the top left and a bold, translucent gray user name at the top right. Below the floor
 * number, a BorderTextView holds the content with a faint bottom line. The public static ids let
 * callers find each view with findViewById to fill it in.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FloorItem extends RelativeLayout {

	/**
	 * IndentItem uses the same three numbers. findViewById on an item searches only that item's
	 * subtree, so lookups stay inside one item.
	 */
	public static int floorNumberViewId=9011;
	public static int userNameViewId=9012;
	public static int contentViewId=9013;
	public FloorItem(Context context) {
		super(context);
		
		LayoutParams layp1 = new LayoutParams( LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layp1);
		
		TextView floorNumberView = new TextView(context);
		floorNumberView.setId(floorNumberViewId);
		TextView userNameView = new TextView(context);
		userNameView.setId(userNameViewId);
		// ARGB 0x25808080 is gray with low alpha, drawn 1 dp thick under the content.
		BorderTextView contentView = new BorderTextView(context, 0x25808080, 1);
		contentView.setId(contentViewId);
		LayoutParams layp2 = new LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// These margins are raw pixel values, not passed through DensityUtils, so their physical
		// size depends on screen density.
		layp2.setMargins(10, 15, 0, 15);
		layp2.addRule(ALIGN_PARENT_TOP);
		layp2.addRule(ALIGN_PARENT_LEFT);
		floorNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		floorNumberView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		floorNumberView.getPaint().setFakeBoldText(true);
		this.addView(floorNumberView, layp2);
		
		LayoutParams layp3 = new LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layp3.setMargins(0, 5, 20, 0);
		layp3.addRule(ALIGN_PARENT_TOP);
		layp3.addRule(ALIGN_PARENT_RIGHT);
		userNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		userNameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		userNameView.getPaint().setFakeBoldText(true);
		// Alpha 0x50 makes the name a translucent gray.
		userNameView.setTextColor(0x50808080);
		this.addView(userNameView, layp3);

		LayoutParams layp4 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layp4.setMargins(10, 15, 10, 15);
		// The content hangs below the floor number only; the user name's height does not push it
		// down.
		layp4.addRule(BELOW, floorNumberViewId);
		contentView.setPadding(0, 0, 0, 10);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		this.addView(contentView, layp4);
	
		this.setBackgroundColor(0xfff6f6f6);
	}
}
