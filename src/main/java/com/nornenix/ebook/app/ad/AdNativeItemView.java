/*
 * Shows one list item that cycles through a configured list of ad sources, filling the supplied
 * item view with text ads or swapping it for a Google native ad. A shared main-looper Handler runs
 * rotateTask, which picks the next AdItem by rotateIndex, starts an asynchronous load for its type
 * and advances the index. Each load callback puts the new content in as the only child and, in
 * most cases, schedules the next rotation after refreshInterval. The loading flag marks a pending
 * request so resume() does not schedule a second rotation while a callback will do it. Callers
 * should pair pause()/resume() with the host lifecycle and call destroy() when done.
 */
package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.xuli.XuLiAdManager;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AdNativeItemView extends LinearLayout {

    /**
     * Static, so every instance posts to the same Handler, bound to the looper of the thread that
     * first loads the class; each instance removes only its own rotateTask, so instances do not
     * cancel each other.
     */
    private static Handler handler = new Handler();

    private Context context;
    private boolean paused;
    private View itemView;
    private NativeExpressAdView adView;
    private AdSize adSize;
    private BqAdView currentAd;

    private boolean loading;
    private int rotateIndex;
    private boolean autoPlay = true;
    private boolean showScore = true;

    private long refreshInterval;
    private List<AdItem> adItems;

    private String scoreSuffix;

    /**
     * Wraps child as the initial content and starts rotation at once; if the config yields no ad
     * items, it returns early and the view stays a plain wrapper around child.
     */
    public AdNativeItemView(Context context, JSONObject json, View child) {
        super(context);
        try {
            this.context = context;
            this.itemView = child;
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            addView(itemView);
            // Runs after layout so the measured height is known; pinning it as the minimum height
            // keeps the row from shrinking when the item view is swapped for an ad.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    setMinimumHeight(itemView.getHeight());
                }
            });

            refreshInterval = AdConfig.getInstance().getIntervalMillis(json);
            if (adItems == null) {
                adItems = AdConfig.getInstance().parseAdList(json);
                // A single entry is appended to the list itself, so rotation alternates between
                // two identical entries.
                if (adItems.size() == 1) {//重复播放list，排除一个元素的情况
                    adItems.addAll(adItems);
                }
            }

            if (adItems == null || adItems.size() == 0) {
                return;
            }
            scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
            // Clearing first keeps at most one pending rotation for this instance.
            handler.removeCallbacks(rotateTask);
            handler.post(rotateTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // A paused run returns without rescheduling, so rotation stops until resume() or
            // refresh() posts the task again.
            if (paused) {
                return;
            }
            try {
                AdItem adItem;
                if (autoPlay) {
                    // With a list of 3, indexes 0,1,2,3 select entries 0,1,2,0; both branches
                    // choose the same way.
                    adItem = adItems.get(rotateIndex % adItems.size());
                } else {
                    adItem = adItems.get(rotateIndex % adItems.size());
                }
                String type = adItem.getAdType();
                String unitId = adItem.getAdUnitId();
                // An unknown type starts no load and schedules nothing, so after the increment
                // rotation halts until refresh() or resume() runs.
                if ("swl".equals(type)) {
                    loadSwlAd(unitId, type);
                } else if ("xl".equals(type)) {
                    loadXuliAd(unitId, type);
                } else if ("gle".equals(type)) {
                    loadGoogleAd(unitId);
                }
                // Advances as soon as the load is started, not when it finishes, so a failed entry
                // is skipped on the next run.
                rotateIndex++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void loadGoogleAd(final String unitId) {
        loading = true;
        try {
            // The size is computed once and cached, so later Google ads keep this height even if
            // the row is resized.
            if (adSize == null) {
                float dpi = context.getResources().getDisplayMetrics().density;
                int h = getHeight();
                // A zero height means the view has not been laid out yet, so a fixed fallback
                // height is used.
                if (h == 0) {
                    h = DisplayUtils.dpToPxRounded(100.0F);
                } else {
                    h += DisplayUtils.dpToPxRounded(5.0F);
                }
                // Width -1 asks for full width; height is the pixel count divided by density to
                // get dp, e.g. 300 px plus a 10 px pad at density 2.0 gives 155.
                adSize = new AdSize(-1, (int) (h / dpi));
            }

            adView = new NativeExpressAdView(context);
            adView.setAdSize(adSize);
            adView.setAdUnitId(unitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    handler.removeCallbacks(rotateTask);
                    // A failed Google load reschedules even when autoPlay is off, unlike the other
                    // failure paths.
                    handler.postDelayed(rotateTask, refreshInterval);
                    loading = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        addView(adView);
                        int num = getChildCount();
                        // Removes index 0 num-1 times, leaving only the ad just added at the end;
                        // destroying the replaced native ad view releases it.
                        if (num > 1) { // remove older views, keep only the newest
                            for (int i = 0; i < num - 1; i++) {
                                View old = getChildAt(0);
                                removeViewAt(0);
                                if (old instanceof NativeExpressAdView) {
                                    ((NativeExpressAdView) old).destroy();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Without autoPlay the new ad stays until refresh() is called.
                    if (autoPlay) {
                        handler.removeCallbacks(rotateTask);
                        handler.postDelayed(rotateTask, refreshInterval);
                    }
                    loading = false;
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSwlAd(final String unitId, final String type) {
        loading = true;
        NativeAdManager.getInstance().getNetiveInfo(unitId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView bqAdView) {
                try {
                    // Fields of the item layout are filled only when present, so layouts lacking
                    // some ids still work.
                    if (itemView != null && bqAdView != null) {
                        currentAd = bqAdView;
                        BookImageView mSimpleBookImage = itemView.findViewById(R.id.item_simple_book_image);
                        if (mSimpleBookImage != null)
                            BqImageLoader.getInstance().loadAdImage(unitId, bqAdView, mSimpleBookImage, R.drawable.default_cover, type, refreshInterval, null);

                        TextView mSimpleBookName = itemView.findViewById(R.id.item_simple_book_name_txt);
                        if (mSimpleBookName != null) mSimpleBookName.setText(bqAdView.getAdtitle());

                        TextView mSimpleBookType = itemView.findViewById(R.id.item_simple_book_type_txt);
                        if (mSimpleBookType != null) mSimpleBookType.setText(bqAdView.getSubtitle());

                        TextView mSimpleBookSimpleInfo = itemView.findViewById(R.id.item_simple_book_simple_info_txt);
                        if (mSimpleBookSimpleInfo != null) mSimpleBookSimpleInfo.setText(bqAdView.getAddesc());

                        // showScore only hides the score here; when hidden or empty, the score
                        // text view keeps whatever it showed before.
                        if (showScore && !TextUtils.isEmpty(bqAdView.getScore())) {
                            TextView mSimpleBookScore = itemView.findViewById(R.id.item_simple_book_score_txt);
                            if (mSimpleBookScore != null) mSimpleBookScore.setText(bqAdView.getScore() + scoreSuffix);
                        }
                        // The listener captures this specific ad, so clicks open the ad shown at
                        // the time it was bound, not a later one.
                        itemView.setOnClickListener(new AdClickListener(bqAdView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Puts the item view back if a Google ad had replaced it; if itemView is still
                    // the child, addView throws and the catch leaves the layout as it is.
                    addView(itemView);
                    int num = getChildCount();
                    if (num > 1) {
                        for (int i = 0; i < num - 1; i++) {
                            removeViewAt(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (autoPlay) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }

            @Override
            public void onFailed() {
                if (autoPlay) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }
        });
    }

    /**
     * Mirrors loadSwlAd but fetches through XuLiAdManager.
     */
    private void loadXuliAd(final String unitId, final String type) {
        loading = true;
        XuLiAdManager.getInstance().loadAd(unitId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView bqAdView) {
                try {
                    if (itemView != null && bqAdView != null) {
                        currentAd = bqAdView;
                        BookImageView mSimpleBookImage = itemView.findViewById(R.id.item_simple_book_image);
                        if (mSimpleBookImage != null)
                            BqImageLoader.getInstance().loadAdImage(unitId, bqAdView, mSimpleBookImage, R.drawable.default_cover, type, refreshInterval, null);

                        TextView mSimpleBookName = itemView.findViewById(R.id.item_simple_book_name_txt);
                        if (mSimpleBookName != null) mSimpleBookName.setText(bqAdView.getAdtitle());

                        TextView mSimpleBookType = itemView.findViewById(R.id.item_simple_book_type_txt);
                        if (mSimpleBookType != null) mSimpleBookType.setText(bqAdView.getSubtitle());

                        TextView mSimpleBookSimpleInfo = itemView.findViewById(R.id.item_simple_book_simple_info_txt);
                        if (mSimpleBookSimpleInfo != null) mSimpleBookSimpleInfo.setText(bqAdView.getAddesc());

                        // Unlike the other loader, the score is shown whenever present, regardless
                        // of showScore.
                        if (!TextUtils.isEmpty(bqAdView.getScore())) {
                            TextView mSimpleBookScore = itemView.findViewById(R.id.item_simple_book_score_txt);
                            if (mSimpleBookScore != null) mSimpleBookScore.setText(bqAdView.getScore() + scoreSuffix);
                        }
                        itemView.setOnClickListener(new AdClickListener(bqAdView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    addView(itemView);
                    int num = getChildCount();
                    if (num > 1) {
                        for (int i = 0; i < num - 1; i++) {
                            removeViewAt(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (autoPlay) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }

            @Override
            public void onFailed() {
                if (autoPlay) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }
        });
    }

    /**
     * Starts a download with notification and APK install enabled; every listener callback is left
     * empty.
     */
    private void downloadApk(String start, String title) {
        HttpHelper.newDownloader(context).setUrl(start).setFileName(title).setNotify(true).setInstallApk(true).start(new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long total, long bytes) {

            }

            @Override
            public void onSuccess(File file, String path) {

            }

            @Override
            public void onError(Exception e, String path) {

            }
        });
    }

    /**
     * Runs the next rotation immediately, e.g. to advance manually when autoPlay is off.
     */
    public void refresh() {
        handler.removeCallbacks(rotateTask);
        handler.post(rotateTask);
    }

    private class AdClickListener extends DebouncedClickListener {
        private BqAdView bqAdView;

        public AdClickListener(BqAdView bqAdView) {
            this.bqAdView = bqAdView;
        }

        @Override
        protected void onDebouncedClick(View v) {
            openAd(bqAdView);
        }
    }

    /**
     * A null argument falls back to the most recently filled ad; with neither, or with no URL,
     * nothing opens.
     */
    public void openAd(BqAdView bqAdView) {
        if (bqAdView == null) {
            bqAdView = currentAd;
        }
        if (bqAdView == null || TextUtils.isEmpty(bqAdView.getAdurl())) {
            return;
        }
        try {
            // Browser value "1" keeps the link in the app: URLs ending in ".apk" or ".APK" are
            // downloaded, any other is opened in WebViewActivity; any other browser value opens
            // the URL externally.
            if ("1".equals(bqAdView.getBrowser())) {
                if (bqAdView.getAdurl().endsWith(".apk") || bqAdView.getAdurl().endsWith(".APK")) {
                    downloadApk(bqAdView.getAdurl(), bqAdView.getAdtitle());
                } else {
                    WebViewActivity.start(context, bqAdView.getAdurl());
                }
            } else {
                ResourceUtils.openInBrowser(context, bqAdView.getAdurl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag; a pending rotation still fires but then stops itself.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused) {
            paused = false;
            // When a load is still pending, its callback will schedule the next rotation, so
            // posting here would queue a second one.
            if (!loading) {
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshInterval);
            }
        }
    }

    /**
     * Only the current Google view is destroyed; the item view and text ads need no release here.
     */
    public void destroy() {
        paused = true;
        if (adView != null) {
            adView.destroy();
        }
        handler.removeCallbacks(rotateTask);
    }

    /**
     * Takes effect on the next load callback, which decides whether to schedule another rotation.
     */
    public void setPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowScore(boolean showScore) {
        this.showScore = showScore;
    }
}
