/*
 * A frame stacks a centred progress wheel over a full-size retry text and switches them by state,
 * starting in loading. The retry text calls whichever reload listener is set at tap time, so the
 * listener can be set after construction.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * Covers a page while it loads: a spinner while loading, a "failed, tap to retry" text that calls
 * the reload listener, and nothing (gone) once loaded.
 */
public class LoadingView extends FrameLayout {

    public enum LoadingState {
        loading, failed, success
    }

    public interface OnReloadListener {
        void onReload();
    }

    private final ProgressWheel progressView;
    private final TextView failedText;
    private OnReloadListener reloadListener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressView = new ProgressWheel(context);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        failedText = new TextView(context);
        failedText.setGravity(Gravity.CENTER);
        failedText.setText(R.string.loadingview_failed_txt);
        failedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap on the failed text does nothing.
                if (reloadListener != null) {
                    reloadListener.onReload();
                }
            }
        });
        addView(failedText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setType(LoadingState.loading);
    }

    public void setType(LoadingState state) {
        // Success hides the whole view; loading and failed keep it visible and show only their
        // matching child, so exactly one child shows in those two states.
        setVisibility(state == LoadingState.success ? GONE : VISIBLE);
        progressView.setVisibility(state == LoadingState.loading ? VISIBLE : GONE);
        failedText.setVisibility(state == LoadingState.failed ? VISIBLE : GONE);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        reloadListener = listener;
    }
}
