/*
 * Lays out one reply row on white. The content fills the width in a BorderTextView with a faint
 * bottom line. A small gray time label is pinned to the right and aligned with the content's
 * bottom. The static ids let callers find these views with findViewById.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.util.DensityUtils;

public class IndentItem extends RelativeLayout {

	public static int timeViewId = 9011;
	public static int spacerViewId = 9012;
	public static int contentViewId = 9013;

	public IndentItem(Context context) {
		super(context);

		LayoutParams layp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layp1);

		TextView timeView = new TextView(context);
		timeView.setId(timeViewId);
		TextView spacerView = new TextView(context);
		spacerView.setId(spacerViewId);
		BorderTextView contentView = new BorderTextView(context, 0x25808080, 1);
		contentView.setId(contentViewId);

		LayoutParams layp4 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The 20 dp bottom padding leaves room inside the content view for the time label, which
		// overlaps its lower right corner.
		contentView.setPadding(DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 8), 0, DensityUtils.dpToPx(context, 20));
		this.addView(contentView, layp4);

		LayoutParams layp5 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layp5.setMargins(0, 0, DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 5));
		layp5.addRule(ALIGN_PARENT_RIGHT);
		// ALIGN_BOTTOM, together with the 5 dp bottom margin, puts the time label's bottom 5 dp
		// above the content's bottom edge, inside that padding.
		layp5.addRule(ALIGN_BOTTOM,contentViewId);

		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		timeView.setTextColor(Color.GRAY);
		this.addView(timeView, layp5);

		this.setBackgroundColor(Color.WHITE);
	}
}
