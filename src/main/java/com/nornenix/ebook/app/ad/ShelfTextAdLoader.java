/*
 * Shows a one-line text ad in a bookshelf header view, with an optional close button. showTextAd
 * parses the ad list once, builds a new AdTextView ("swl") or XuLiAdTextView ("xl") for the list
 * head on every call, loads it at once and leaves it as the container's only child. A delayed
 * rotateTask moves the head entry to the tail, so a later call shows the next entry, and loading
 * keeps at most one rotation pending. clear drops pending handler work and the list, so the next
 * call parses the JSON again.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.xuli.XuLiAdTextView;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

public class ShelfTextAdLoader {

    private static Handler handler = new Handler();
    private List<AdItem> adItems;
    private Activity activity;
    private AdTextView textAd;
    private XuLiAdTextView xuliTextAd;
    private long intervalMs;
    private boolean loading;
    /**
     * With entries [A, B], one run leaves [B, A], and loading is cleared so the next call can
     * schedule another rotation.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            rotateItem(0);
            loading = false;
        }
    };

    private void rotateItem(int i) {
        try {
            if (adItems != null) {
                adItems.add(adItems.remove(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the pending rotation and any close-button reveal still queued on the shared handler.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        adItems = null;
        loading = false;
    }

    public void showTextAd(View view, Activity activity, JSONObject jSONObject, AdConfig.CloseListener closeListener) {
        LinearLayout adContainer = view.findViewById(R.id.view_shelf_adview_layout);

        this.activity = activity;
        if (adItems == null) {
            adItems = AdConfig.getInstance().parseAdList(jSONObject);
        }

        // No entries means no ad and no close button; a null list is parsed again on the next
        // call.
        if (adItems == null || adItems.size() == 0) {
            return;
        }

        if (!loading) {
            loading = true;

            this.intervalMs = AdConfig.getInstance().getIntervalMillis(jSONObject);
            handler.removeCallbacks(rotateTask);
            handler.postDelayed(rotateTask, intervalMs);
        }

        // The button appears 1 s after the call, and each call queues another reveal; a click
        // passes 40 to closeListener.
        if (AdConfig.getInstance().isClosed(jSONObject)) {
            final ImageView closeButton = view.findViewById(R.id.adview_close_bt);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 1000);

            closeButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClose(40);
                    }
                }
            });

        }
        try {
            AdItem item = adItems.get(0);
            String type = item.getAdType();
            String adUnitId = item.getAdUnitId();
            if ("swl".equals(type)) {
                // Unlike the chapter ads, a new view is built and loaded on every call, and loadAd
                // runs right away.
                textAd = new AdTextView(this.activity, adUnitId);
                textAd.setTxtGravity(Gravity.LEFT);
                textAd.loadAd();

                try {
                    // The new view is added first, then older children are removed from index 0,
                    // e.g. 2 children give one removal and only the new view remains.
                    adContainer.addView(textAd);
                    int count = adContainer.getChildCount();
                    if (count > 1) {
                        for (int i = 0; i < count - 1; i++) {
                            adContainer.removeViewAt(0);
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

            } else if ("xl".equals(type)) {
                xuliTextAd = new XuLiAdTextView(this.activity, adUnitId);
                xuliTextAd.setTxtGravity(Gravity.LEFT);
                xuliTextAd.loadAd();

                try {
                    adContainer.addView(xuliTextAd);
                    int count = adContainer.getChildCount();
                    if (count > 1) {
                        for (int i = 0; i < count - 1; i++) {
                            adContainer.removeViewAt(0);
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
