/*
 * Builds the header of the comment list: one bold 18dp title text, colored from the SDK's
 * list_title config, filling the row with a 20px right margin and 30px of vertical padding.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.sohu.cyan.android.sdk.api.CyanSdk;

public class ListHead extends LinearLayout{
	public ListHead(Context context) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		BorderTextView text = new BorderTextView(context,CyanSdk.config.ui.list_title, 3);
		// Uses ListItem's titleViewId so callers find the title through that shared id.
		text.setId(ListItem.titleViewId);
		
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.setMargins(0,0,20,0);
		
		text.setPadding(0, 30, 0, 30);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        text.getPaint().setFakeBoldText(true);
		text.setTextColor(CyanSdk.config.ui.list_title);
		text.setLayoutParams(lp);
		
		addView(text);
	}

}
