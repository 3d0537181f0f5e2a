/*
 * Shows an ad view in a borderless, full-screen dialog with a transparent background and a close
 * button that reports to an AdConfig.CloseListener. The ad view and listener can be given before
 * or after the dialog's view exists; each setter applies at once if the views are built, and
 * onCreateView picks up an ad view set earlier.
 */
package com.nornenix.ebook.app.ad;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;

public class InsertScreenDialog extends DialogFragment implements View.OnClickListener {
    private LinearLayout adContainer;
    private ImageView closeButton;
    private View adView;
    private AdConfig.CloseListener closeListener;

    /**
     * Before onCreateView, adContainer is null, so the view is only held here and added when the
     * layout is built.
     */
    public void setAdView(View adView) {
        this.adView = adView;
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    /**
     * Shows the button only if it already exists; otherwise its starting visibility comes from the
     * layout.
     */
    public void setCloseListener(AdConfig.CloseListener listener) {
        closeListener = listener;
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the close button is handled; the dialog does not dismiss itself, so the listener
        // must.
        if (id == R.id.adview_close_bt) {
            if (closeListener != null) {
                closeListener.onClose(42);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 16973834);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Touches outside the ad do not cancel the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        View layout = inflater.inflate(R.layout.dialog_insert_screen_fragment, container, false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        adContainer = layout.findViewById(R.id.adview_layout);
        closeButton = layout.findViewById(R.id.adview_close_bt);
        closeButton.setOnClickListener(this);

        if (adView != null) {
            // The add is posted, which queues it on the UI thread, so it runs after this method
            // returns the layout.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            });
        }

        return layout;
    }
}
