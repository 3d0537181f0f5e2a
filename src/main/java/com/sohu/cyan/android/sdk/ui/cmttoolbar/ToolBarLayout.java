/*
 * Hosts the comment toolbar row and ties its children to a topic loaded through CyanSdk. The
 * constructor sets padding and takes the background color from CyanSdk.config. loadTopicAndBind
 * requests the topic. On success it finds child views by ids 9001, 9002 and 9004, shows the
 * comment count and wires the two buttons. On failure it shows a short toast with the error
 * message. onDraw adds a 1 dp line along the top edge in the configured border color.
 */
package com.sohu.cyan.android.sdk.ui.cmttoolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.util.DensityUtils;

public class ToolBarLayout extends LinearLayout {

	Paint borderPaint = new Paint();

	public ToolBarLayout(Context context) {
		super(context);
		this.setFocusable(true);
		setFocusableInTouchMode(true);
		this.setPadding(DensityUtils.dpToPx(context, 15),
				DensityUtils.dpToPx(context, 12.5f), DensityUtils.dpToPx(context, 15),
				DensityUtils.dpToPx(context, 12.5f));
		this.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);

	}

	public void loadTopicAndBind(final String sourceId, String sourceUrl,
			final String title) {
		// The listener runs after the request completes. By then the children with ids 9001, 9002
		// and 9004 must already be added to this layout; otherwise findViewById returns null and
		// bindTopic throws.
		CyanSdk.getInstance(getContext()).loadTopic(sourceId, sourceUrl, title,
				null, 0, 0, null, "", 0, 0, new CyanRequestListener() {

					// 将topic_id绑定到评论框
					// 将评论数显示出来
					@Override
					public void onRequestSucceeded(Object resp) {
						bindTopic((TopicLoadResp) resp);
					}

					public void bindTopic(TopicLoadResp response) {
						TextButton textButton = findViewById(9002);
						CountView countView = findViewById(9001);
						CommentBtn commentBtn = findViewById(9004);
						// The comment count is shown as plain decimal text.
						countView.setText(String.valueOf(response.cmt_sum));
						// Only after this call does the text button open the editor for this topic
						// id.
						textButton.bindEditComment(response.topic_id);
						commentBtn.bindViewComment(sourceId, title);
					}

					@Override
					public void onRequestFailed(CyanException exception) {
						Toast.makeText(getContext(), exception.errorMessage,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is set up again on every draw, so a changed toolbar_border color shows on the
		// next redraw.
		int borderWidth = DensityUtils.dpToPx(getContext(), 1);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth((float) borderWidth);
		borderPaint.setColor(CyanSdk.config.ui.toolbar_border);

		super.onDraw(canvas);
		// Draws along y=0 from the left edge to one pixel short of the width, after the layout's
		// own content.
		canvas.drawLine(0, 0, getWidth() - 1, 0, borderPaint);
	}

}
