/*
 * Fills one bookshelf list row with ads that rotate on a timer through the entries parsed from the
 * JSON config. The constructor parses the list and posts rotateTask; each run loads the entry at
 * currentIndex modulo the list size and advances the index. "swl" and "xl" entries write their
 * image, title and text into the row's own views and make the row clickable. "gle" entries load a
 * Google Mobile Ads NativeExpressAdView into a separate ad layout and hide the row. Each load
 * callback, on success or failure, schedules rotateTask again after refreshIntervalMs, so the
 * cycle goes on until pause or destroy stops it.
 */
package com.nornenix.ebook.app.ad;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.nornenix.ebook.app.widget.BookImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nornenix.ebook.app.ad.xuli.XuLiAdManager;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class ShelfAdRotator {

    /**
     * Bound to the Looper of the thread that loads the class and shared by every rotator; each one
     * removes and posts only its own rotateTask.
     */
    private static Handler handler = new Handler();
    private Context context;
    /**
     * The row content that native ads overwrite; it becomes INVISIBLE while a Google ad is shown.
     */
    private View itemView;
    /**
     * Holds the NativeExpressAdView children for "gle" entries.
     */
    private LinearLayout adLayout;
    private List<AdItem> adItems;
    /**
     * Only ever increases; the modulo in rotateTask maps it back into the list.
     */
    private int currentIndex;
    private long refreshIntervalMs;
    private boolean adsDisabled;
    /**
     * Set when a load starts and cleared by its callback; resume schedules a run only when it is
     * false.
     */
    private boolean loading;

    /**
     * While set, rotateTask loads nothing and so schedules nothing; only resume starts the cycle
     * again.
     */
    private boolean paused;
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                try {
                    int i = currentIndex;
                    int size = adItems.size();
                    // E.g. with 3 entries and currentIndex 7, entry 7 % 3 = 1 is loaded; an empty
                    // list makes the modulo throw, which the catch prints.
                    AdItem adItem = adItems.get(i % size);
                    String type = adItem.getAdType();
                    String adUnitId = adItem.getAdUnitId();
                    if ("swl".equals(type)) {
                        loadSwlAd(adUnitId, type);
                    } else if ("gle".equals(type)) {
                        loadGoogleAd(adUnitId);
                    } else if ("xl".equals(type)) {
                        loadXuLiAd(adUnitId, type);
                    }
                    // Advanced as soon as the load starts, so the next run picks the next entry
                    // whether or not this load succeeds.
                    currentIndex++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public ShelfAdRotator(Context context, JSONObject jSONObject, View itemView) {
        try {
            this.context = context;
            // Uses the inner shelf layout if the row has one, otherwise the whole row.
            this.itemView = itemView.findViewById(R.id.item_shelf_list_layout);
            if (this.itemView == null) {
                this.itemView = itemView;
            }
            // Looked up on the row passed in, not on the itemView field chosen above.
            adLayout = itemView.findViewById(R.id.item_shelf_list_ad_layout);
            refreshIntervalMs = AdConfig.getInstance().getIntervalMillis(jSONObject);
            if (adItems == null) {
                // A null result makes the size check below throw; the catch then leaves the
                // rotator idle with no task posted.
                adItems = AdConfig.getInstance().parseAdList(jSONObject);
                // a single entry is doubled so the rotation always has something to alternate with
                if (adItems.size() == 1) {
                    adItems.addAll(adItems);
                }
            }
            if (adItems != null && adItems.size() != 0) {
                handler.removeCallbacks(rotateTask);
                // The first load runs as soon as the handler gets to it; each later one is
                // scheduled by the previous load's callback.
                handler.post(rotateTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The most recent Google ad view; older ones are destroyed in onAdLoaded when a newer one
     * replaces them.
     */
    private NativeExpressAdView adView;
    private AdSize adSize;

    private void loadGoogleAd(String adUnitId) {
        loading = true;
        try {
            // Computed once, in density-independent units: a 300 px row at density 2.0, with the
            // extra 5 dp coming to 10 px, gives 310 / 2 = 155, so AdSize(-1, 155), where -1 is
            // AdSize.FULL_WIDTH.
            if (adSize == null) {
                float pixelsPerPt = context.getResources().getDisplayMetrics().density;
                int itemHeight = itemView.getHeight();
                if (itemHeight != 0) {
                    itemHeight += DisplayUtils.dpToPxRounded(5.0f);
                } else {
                    // A row that has not been measured yet reports height 0, so 100 dp is used
                    // instead.
                    itemHeight = DisplayUtils.dpToPxRounded(100.0f);
                }
                float heightPt = (float) itemHeight / pixelsPerPt;
                adSize = new AdSize(-1, (int) heightPt);
            }

            // A new view is built on every rotation; older ones stay in adLayout until this one
            // loads.
            adView = new NativeExpressAdView(context);
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // On failure the current content stays and the rotation is tried again after
                    // the interval.
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshIntervalMs);
                    loading = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        // The new view is added first and the older children are then removed from
                        // index 0, so the layout is never empty; with 3 children, 2 passes remove
                        // the two oldest and destroy any NativeExpressAdView among them.
                        adLayout.addView(adView);

                        int count = adLayout.getChildCount();
                        if (count > 1) {
                            for (int i = 0; i < count - 1; i++) {
                                View old = adLayout.getChildAt(0);
                                adLayout.removeViewAt(0);
                                if (old instanceof NativeExpressAdView) {
                                    ((NativeExpressAdView) old).destroy();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (itemView != null) {
                        // INVISIBLE rather than GONE keeps the row's space, so the row height does
                        // not change when the ad layout is shown.
                        itemView.setVisibility(View.INVISIBLE);
                    }
                    if (adLayout != null) {
                        adLayout.setVisibility(View.VISIBLE);
                    }

                    // Removing before posting keeps a single pending run of rotateTask.
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshIntervalMs);

                    loading = false;
                }
            });

            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSwlAd(final String adUnitId, final String type) {
        loading = true;
        // The callback writes the ad into the row's views, shows the row and schedules the next
        // rotation.
        NativeAdManager.getInstance().getNetiveInfo(adUnitId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView bqAdView) {
                try {
                    if (itemView != null && bqAdView != null) {
                        BookImageView net_pic = itemView.findViewById(R.id.item_book_shlef_grid_head);
                        if (net_pic != null) {
                            BqImageLoader.getInstance().loadAdImage(adUnitId, bqAdView, net_pic, R.drawable.default_cover,
                                    type, refreshIntervalMs, null);
                        }

                        TextView title = itemView.findViewById(R.id.item_book_shlef_grid_name);
                        if (title != null) {
                            title.setText(bqAdView.getAdtitle());
                        }
                        TextView desc = itemView.findViewById(R.id.item_book_shelf_new_capter_txt);
                        if (desc != null) {
                            desc.setText(bqAdView.getAddesc());
                        }
                        TextView time = itemView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
                        if (time != null) {
                            // The time field shows when the ad was displayed.
                            time.setText(TimeFormatter.formatTime(System.currentTimeMillis()));
                        }

                        // The listener holds this ad's data and is replaced on each load, so a
                        // click opens the ad on screen.
                        itemView.setOnClickListener(new AdClickListener(bqAdView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The visibility swap and the rescheduling also run when bqAdView is null or
                // filling the views threw, so the rotation keeps going.
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (adLayout != null) {
                    adLayout.setVisibility(View.INVISIBLE);
                }

                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshIntervalMs);

                loading = false;
            }

            @Override
            public void onFailed() {
                // On failure the row keeps what it showed before.
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshIntervalMs);

                loading = false;
            }
        });
    }

    private void loadXuLiAd(final String adUnitId, final String type) {
        loading = true;
        // Same flow as loadSwlAd, with the ad data coming from XuLiAdManager.
        XuLiAdManager.getInstance().loadAd(adUnitId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView bqAdView) {
                try {
                    if (itemView != null && bqAdView != null) {
                        BookImageView net_pic = itemView.findViewById(R.id.item_book_shlef_grid_head);
                        if (net_pic != null) {
                            BqImageLoader.getInstance().loadAdImage(adUnitId, bqAdView, net_pic, R.drawable.default_cover,
                                    type, refreshIntervalMs, null);
                        }

                        TextView title = itemView.findViewById(R.id.item_book_shlef_grid_name);
                        if (title != null) {
                            title.setText(bqAdView.getAdtitle());
                        }
                        TextView desc = itemView.findViewById(R.id.item_book_shelf_new_capter_txt);
                        if (desc != null) {
                            desc.setText(bqAdView.getAddesc());
                        }
                        TextView time = itemView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
                        if (time != null) {
                            time.setText(TimeFormatter.formatTime(System.currentTimeMillis()));
                        }

                        itemView.setOnClickListener(new AdClickListener(bqAdView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (adLayout != null) {
                    adLayout.setVisibility(View.INVISIBLE);
                }

                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshIntervalMs);

                loading = false;

            }

            @Override
            public void onFailed() {
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshIntervalMs);
                loading = false;
            }
        });
    }


    /**
     * Time of the last accepted click; all listeners of this rotator share it.
     */
    private long lastClickTime = 0;
    /**
     * Static and not final, so changing it changes the throttle for every rotator.
     */
    public static int CLICK_INTERVAL_MS = 1000;

    /**
     * An inner class, so it reads adsDisabled and lastClickTime from its rotator.
     */
    private class AdClickListener implements View.OnClickListener {

        private BqAdView adView;

        public AdClickListener(BqAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onClick(View v) {
            try {
                // With ads disabled, the click only posts AD_CLICK_EVENT on EventBus and skips the
                // throttle.
                if (adsDisabled) {
                    ParamHolder paramHolder = new ParamHolder();
                    paramHolder.setName(BookConstants.AD_CLICK_EVENT);
                    EventBus.getDefault().post(paramHolder);
                    return;
                }

                Calendar calendar = Calendar.getInstance();
                long timeInMillis = calendar.getTimeInMillis();

                // A click counts only when more than 1000 ms have passed since the last accepted
                // one: clicks at T, T+600 and T+1200 open the ad at T and T+1200 only.
                if (timeInMillis - lastClickTime > CLICK_INTERVAL_MS) {
                    lastClickTime = timeInMillis;

                    handleAdClick(adView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A load already running still finishes and schedules a run, but that run then does nothing.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Downloads to the given file name with a notification and installs the APK when it finishes;
     * the listener ignores every event.
     */
    private void downloadApk(String url, String name) {
        HttpHelper.newDownloader(context).setUrl(url).setFileName(name).setNotify(true).setInstallApk(true).start(new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long currentByte, long speedByte) {

            }

            @Override
            public void onError(Exception e, String url) {

            }

            @Override
            public void onSuccess(File file, String url) {

            }

        });
    }

    /**
     * Public and callable directly, so it repeats the adsDisabled check.
     */
    public void handleAdClick(BqAdView adView) {
        try {
            if (adsDisabled) {
                ParamHolder paramHolder = new ParamHolder();
                paramHolder.setName(BookConstants.AD_CLICK_EVENT);
                EventBus.getDefault().post(paramHolder);
                return;
            }

            if (adView == null) {
                return;
            }

            if (TextUtils.isEmpty(adView.getAdurl())) {
                return;
            }

            try {
                // A browser value of "1" keeps the ad in the app: URLs ending in ".apk" or ".APK"
                // are downloaded, and others open in WebViewActivity; any other value opens the
                // URL with ResourceUtils.
                if ("1".equals(adView.getBrowser())) {
                    if (adView.getAdurl().endsWith(".apk") || adView.getAdurl().endsWith(".APK")) {
                        downloadApk(adView.getAdurl(), adView.getAdtitle());
                    } else {
                        WebViewActivity.start(context, adView.getAdurl());
                    }
                } else {
                    ResourceUtils.openInBrowser(context, adView.getAdurl());
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    /**
     * When no load is pending, the next run waits a full interval instead of starting at once; if
     * a load is pending, its callback schedules it.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (!loading) {
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, refreshIntervalMs);
            }
        }
    }

    /**
     * Setting paused makes any callback that arrives later schedule a run that does nothing.
     */
    public void destroy() {
        paused = true;
        if (adView != null) {
            // Destroys only the latest Google ad view; older ones were destroyed when they were
            // replaced.
            adView.destroy();
        }
        handler.removeCallbacks(rotateTask);
    }
}
