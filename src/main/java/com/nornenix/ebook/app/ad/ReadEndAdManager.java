/*
 * Shows a full-screen ad when the reader reaches the end of a book, at most once per configured
 * interval. The last show time is kept in preferences, so the limit holds across restarts.
 * showOnReadEnd decides whether the interval has passed and, if so, posts showAdTask, which takes
 * the next entry in rotation and starts its load. When a load succeeds, the listeners wait until
 * at least one second after the request and then show either a Google Mobile Ads interstitial or
 * the loaded view inside an InsertScreenDialog. showDialogAd and showInterstitial act only while
 * isPending is set, and reset() clears it and removes all posted tasks.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.nornenix.ebook.app.ad.xuli.XuLiAdInsertScreenView;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdInsertScreenView;

import java.util.List;

import org.json.JSONObject;

public class ReadEndAdManager {
    private static ReadEndAdManager instance;
    /**
     * Static and built when the class is initialised, so it binds to that thread's looper; reset()
     * clears everything queued on it.
     */
    private static Handler handler = new Handler();

    private Activity activity;
    private List<AdItem> adList;
    /**
     * Minimum gap between shows, taken from the read-over config; it is also handed to each screen
     * view.
     */
    private long showIntervalMillis;
    /**
     * Wall-clock time of the last request. It stays 0 until it is read from preferences or set by
     * showAdTask.
     */
    private long lastShowTime;
    /**
     * Grows on every run of showAdTask and is taken modulo the list size to pick an entry.
     */
    private int adIndex;
    /**
     * Set by showOnReadEnd and cleared only by reset().
     */
    private boolean isPending;
    /**
     * Set when a dialog is shown and cleared only by reset(); while it is true the view listeners
     * schedule no new dialog.
     */
    private boolean isDialogShowing;

    private AdInsertScreenView screenAdView;
    private NativeExpressAdView nativeAdView;
    private XuLiAdInsertScreenView xuliScreenAdView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    private InsertScreenDialog insertDialog;

    /**
     * Time of the current request; the listeners hold each show until one second after it.
     */
    private long requestTime;

    /**
     * Example: with [A, B] and adIndex 3, index 1 picks B. gle and gleins both go through
     * loadInterstitial. The index, the last show time and its stored copy are updated as soon as a
     * load starts, not when the ad appears, and an unknown type still advances them.
     */
    private Runnable showAdTask = new Runnable() {
        @Override
        public void run() {
            if (null == adList || adList.size() == 0) {
                return;
            }
            try {
                int index = adIndex % adList.size();

                AdItem adItem = adList.get(index);
                String adSource = adItem.getAdType();
                String adId = adItem.getAdUnitId();
                if ("swl".equals(adSource)) {
                    showSwlScreenAd(adItem);
                } else if ("xl".equals(adSource)) {
                    showXuliScreenAd(adItem);
                } else if ("gle".equals(adSource)) {
                    loadInterstitial(adId);
                } else if ("gleins".equals(adSource)) {
                    loadInterstitial(adId);
                }

                adIndex++;
                lastShowTime = System.currentTimeMillis();
                // Stored as a string; showOnReadEnd parses it back when lastShowTime is 0.
                PreferenceHelper.getInstance().putString("SP_READ_END_AD_SHOW_LAST_TIME_KEY",
                        String.valueOf(lastShowTime));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Nulling the ad on close or failure lets the next loadInterstitial create a fresh one.
     */
    private AdListener interstitialAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            interstitialAd = null;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            interstitialAd = null;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                long loadingTime = System.currentTimeMillis() - requestTime;
                // Holds the show until one second after the request. A load that took 300 ms waits
                // another 700 ms; one that took 1500 ms shows at once.
                if (loadingTime < 1000) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial();
                        }
                    }, 1000 - Math.abs((System.currentTimeMillis() - requestTime)));
                } else {
                    showInterstitial();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private OnSplashAdListener screenAdListener = new OnSplashAdListener() {

        @Override
        public void onSuccess(String arg) {
            try{
                // Uses the same one-second rule as the interstitial listener, and is skipped while
                // a dialog is already up.
                if (!isDialogShowing) {
                    long loadingTime = System.currentTimeMillis() - requestTime;
                    if (loadingTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogAd(screenAdView);
                            }
                        }, 1000 - Math.abs((System.currentTimeMillis() - requestTime)));
                    } else {
                        showDialogAd(screenAdView);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(ErrorInfo error) {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdDismissed() {
            // Closing the ad closes its dialog; isDialogShowing stays set until reset().
            if (null != insertDialog) {
                insertDialog.dismiss();
            }
        }

        @Override
        public void onAdShow() {

        }
    };

    private OnSplashAdListener xuliScreenAdListener = new OnSplashAdListener() {

        @Override
        public void onSuccess(String arg) {
            try{
                // Same flow as screenAdListener, for the xl view.
                if (!isDialogShowing) {
                    long loadingTime = System.currentTimeMillis() - requestTime;
                    if (loadingTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogAd(xuliScreenAdView);
                            }
                        }, 1000 - Math.abs((System.currentTimeMillis() - requestTime)));
                    } else {
                        showDialogAd(xuliScreenAdView);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(ErrorInfo error) {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdDismissed() {
            if (null != insertDialog) {
                insertDialog.dismiss();
            }
        }

        @Override
        public void onAdShow() {

        }
    };

    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try{
                // Same flow again, for nativeAdView.
                if (!isDialogShowing) {
                    long loadingTime = System.currentTimeMillis() - requestTime;
                    if (loadingTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogAd(nativeAdView);
                            }
                        }, 1000 - Math.abs((System.currentTimeMillis() - requestTime)));
                    } else {
                        showDialogAd(nativeAdView);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private ReadEndAdManager() {
        // Reads the read-over config once. A one-entry list is doubled into two copies of that
        // entry. Without a config adList stays null, and showAdTask then returns at once.
        JSONObject adPageJob = AdConfig.getInstance().getInsertPageReadOver();
        if (adPageJob != null) {
            showIntervalMillis = AdConfig.getInstance().getIntervalMillis(adPageJob);
            adList = AdConfig.getInstance().parseAdList(adPageJob);
            if (adList.size() == 1) {
                adList.addAll(adList);
            }
        }
    }

    public static ReadEndAdManager getInstance() {
        if (instance == null) {
            synchronized (ReadEndAdManager.class) {
                if (instance == null) {
                    instance = new ReadEndAdManager();
                }
            }
        }

        return instance;
    }

    /**
     * 展示窗口广告
     */
    private void showDialogAd(View adView) {
        // Creates the dialog first and then sets the ad view into it, only while a request is
        // pending.
        try {
            if (isPending) {
                showInsertDialog();
                insertDialog.setAdView(adView);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSwlScreenAd(AdItem adItem) {
        try {
            // Each request builds a new view, which replaces the previous one in the field.
            screenAdView = new AdInsertScreenView(activity, adItem, showIntervalMillis);
            screenAdView.setAdViewListener(screenAdListener);
            screenAdView.loadAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadInterstitial(final String adId) {
        // Does nothing while an ad exists, whether it is still loading or loaded and not yet
        // shown; the listener clears it on close or failure.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(adId);
            interstitialAd.setAdListener(interstitialAdListener);

            adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    private void showXuliScreenAd(AdItem adItem) {
        try {
            xuliScreenAdView = new XuLiAdInsertScreenView(activity, adItem, showIntervalMillis);
            xuliScreenAdView.setAdViewListener(xuliScreenAdListener);
            xuliScreenAdView.loadAds();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showInterstitial() {
        // Needs both a pending request and a loaded ad. A load that finishes after reset() is
        // kept, and the too-soon branch of showOnReadEnd can show it later.
        if (isPending && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void showInsertDialog() {
        try {
            // Creates a new dialog on every call and attaches it under the tag "insertDialog".
            // With no activity nothing is shown and the flag stays unset.
            insertDialog = new InsertScreenDialog();
            if(activity != null) {
                insertDialog.show(activity.getFragmentManager(), "insertDialog");
                isDialogShowing = true;
                JSONObject adPageJob = AdConfig.getInstance().getInsertPageReadOver();
                // The close listener, which dismisses the dialog and resets the manager, is
                // attached only when the config allows closing.
                if (AdConfig.getInstance().isClosed(adPageJob)) {
                    insertDialog.setCloseListener(new AdConfig.CloseListener() {
                        @Override
                        public void onClose(int adIndex) {
                            insertDialog.dismiss();
                            reset();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 阅读完成页展示广告
     */
    public void showOnReadEnd(Activity act) {
        // Example: with an interval of 300000 ms and a last show 200000 ms ago, no new request is
        // made and only an already loaded interstitial is shown after 500 ms. If the last show was
        // 400000 ms ago, a new request is posted.
        try {
            if (AdConfig.getInstance().isInsertPageReadOverEnabled()) {

                if (lastShowTime == 0) {
                    String lastTimeString = PreferenceHelper.getInstance().getString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", "");
                    if (!TextUtils.isEmpty(lastTimeString)) {
                        // A stored value that is not a number throws here; the outer catch ends
                        // the call with nothing shown.
                        lastShowTime = Long.parseLong(lastTimeString);
                    }
                }
                if (System.currentTimeMillis() - lastShowTime > showIntervalMillis) {
                    activity = act;
                    isPending = true;
                    requestTime = System.currentTimeMillis();
                    handler.post(showAdTask);
                } else {
                    //直接显示谷歌插页
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                interstitialAd.show();
                            }
                        }, 500);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the activity and removes every task on the shared handler, delayed shows included. The
     * rotation index, the last show time and any loaded interstitial are kept.
     */
    public void reset() {
        isPending = false;
        isDialogShowing = false;
        activity = null;
        handler.removeCallbacksAndMessages(null);
    }
}
