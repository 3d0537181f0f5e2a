/*
 * Builds the comment toolbar's icon button: a 35x30 dp RelativeLayout that holds a 30x30 dp
 * ImageButton showing the bitmap in CyanSdk.ico01. The constructor only sizes and styles the
 * views. Clicking does nothing until bindViewComment attaches a listener, which
 * ToolBarLayout.bindTopic does after a topic loads, finding this view by its id.
 */
package com.sohu.cyan.android.sdk.ui.cmttoolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.DensityUtils;

@SuppressLint("ViewConstructor")
public class CommentBtn extends RelativeLayout {

	private ImageButton imageButton;

	public CommentBtn(Context context, final String sourceId,
			final String sourceUrl) {
		super(context);
		// ToolBarLayout.bindTopic finds this view with findViewById(9004), so the two numbers must
		// match.
		this.setId(9004);
		LayoutParams rlp = new LayoutParams(DensityUtils.dpToPx(context, 35),
				DensityUtils.dpToPx(context, 30));
		rlp.setMargins(DensityUtils.dpToPx(context, 27.5f), 0, 0, 0);
		this.setLayoutParams(rlp);

		imageButton = new ImageButton(context);
		LayoutParams rlp2 = new LayoutParams(DensityUtils.dpToPx(context, 30),
				DensityUtils.dpToPx(context, 30));
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageButton.setAdjustViewBounds(true);
		imageButton.setPadding(DensityUtils.dpToPx(context, 2),
				DensityUtils.dpToPx(context, 2), DensityUtils.dpToPx(context, 2),
				DensityUtils.dpToPx(context, 2));
		imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageButton.setLayoutParams(rlp2);
		imageButton.setImageBitmap(CyanSdk.ico01);
		// Resource 0 removes the default button background, so only the icon and its 2 dp padding
		// show.
		imageButton.setBackgroundResource(0);
		this.setPadding(DensityUtils.dpToPx(context, 2.5f), 0,
				DensityUtils.dpToPx(context, 2.5f), 0);
		this.addView(imageButton);

	}

	/**
	 * Each call replaces the previous listener. Every click passes the captured sourceId and
	 * title, with the view's current context, to CyanSdk.viewComment.
	 */
	public void bindViewComment(final String sourceId, final String title) {
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CyanSdk.getInstance(getContext()).viewComment(sourceId,
						title, getContext());
			}
		});
	}

}
