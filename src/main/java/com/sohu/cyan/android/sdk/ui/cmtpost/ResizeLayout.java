package com.sohu.cyan.android.sdk.ui.cmtpost;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Root of the post screen; tells its listener when its size changes, e.g. when the keyboard opens.
 */
public class ResizeLayout extends RelativeLayout {

	private OnResizeListener listener;

	public ResizeLayout(Context context) {
		super(context);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onResize(w, h, oldw, oldh);
		}
	}

	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}
}
