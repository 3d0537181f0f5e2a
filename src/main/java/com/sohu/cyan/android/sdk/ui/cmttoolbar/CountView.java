package com.sohu.cyan.android.sdk.ui.cmttoolbar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.api.CyanSdk;

/**
 * The comment count shown as a badge at the top right of a CommentBtn.
 */
public class CountView extends TextView {

	public CountView(Context context) {
		super(context);
		// ToolBarLayout finds this view by this id to show the count once the topic loads.
		setId(CyanSdk.COUNT_VIEW_ID);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		setTextColor(Color.WHITE);
		setBackgroundColor(CyanSdk.config.ui.after_clk);
		setPadding(3, 0, 3, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(lp);
	}

}
