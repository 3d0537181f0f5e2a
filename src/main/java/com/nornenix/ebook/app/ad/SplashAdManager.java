/*
 * Shows an opening-screen ad when the app comes back to the foreground after being away for at
 * least the configured time. ForegroundWatcher counts started activities. When the count drops to
 * zero it records the time, marks a splash as pending and preloads the gleins interstitial; when
 * the count rises from zero it calls onForeground. onForeground consumes the pending flag, checks
 * the enabled flag and the time away, then posts showSplashTask. That task picks the next entry in
 * rotation, starts loading its view, and one second later opens ShowOpenAdActivity; gleins entries
 * show the preloaded interstitial instead.
 */
package com.nornenix.ebook.app.ad;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.nornenix.ebook.app.ad.xuli.XuLiAdSplashView;
import com.nornenix.ebook.app.ui.activity.ShowOpenAdActivity;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.ui.AdSplashView;

import java.util.List;

import org.json.JSONObject;

public class SplashAdManager {
    private static SplashAdManager instance;
    /**
     * Static and built when the class is initialised, so it binds to that thread's looper.
     */
    private static Handler handler = new Handler();

    private AdSplashView splashAdView;
    private NativeExpressAdView nativeAdView;
    private XuLiAdSplashView xuliSplashView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private Activity activity;
    private List<AdItem> adList;
    /**
     * Unit id of the first gleins entry, used only for preloading.
     */
    private String interstitialUnitId;
    private long splashIntervalMillis;
    private int adIndex;
    /**
     * Written by ForegroundWatcher when the app goes to the background; 0 means it never has.
     */
    public long lastPauseTime;
    /**
     * Set on each trip to the background and consumed by the next onForeground, so one return
     * gives at most one splash attempt.
     */
    public boolean pendingSplash;
    /**
     * Comes from the config key fshowtimer, given in seconds. A value of 0, including a missing or
     * empty key, disables the splash.
     */
    private int showTimerMillis;
    /**
     * Latest view passed to showSplashView, and the value getSplashView returns; it is null before
     * the first splash.
     */
    private View splashView;
    private AdSize adSize;

    private Runnable showSplashTask = new Runnable() {
        @Override
        public void run() {
            if (adList == null || adList.size() == 0) {
                return;
            }

            try {
                // Example: with [A, B] and adIndex 2, index 0 picks A. adIndex advances even when
                // a gleins ad is not loaded and nothing is shown.
                int index = adIndex % adList.size();
                AdItem adItem = adList.get(index);
                String adSource = adItem.getAdType();
                String adId = adItem.getAdUnitId();
                if ("swl".equals(adSource)) {
                    splashAdView = new AdSplashView(activity, adItem, splashIntervalMillis);
                    splashAdView.loadAd();
                    // The view is still loading; the activity opens one second later whether or
                    // not the load has finished.
                    showSplashView(splashAdView, 1000);
                }else if ("xl".equals(adSource)) {
                    xuliSplashView = new XuLiAdSplashView(activity, adItem, splashIntervalMillis);
                    xuliSplashView.loadAds();
                    showSplashView(xuliSplashView, 1000);
                } else if ("gle".equals(adSource)) {
                    // Computed once and then reused. Example: 1080 x 1920 px at 480 dpi
                    // (density 3.0), and 100 dp taken as 300 px, gives 360 x 540.
                    if (null == adSize) {
                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

                        float density = dm.density;
                        int widthInDp = (int) (dm.widthPixels / density);
                        int heightInDp = (int) ((dm.heightPixels - DisplayUtils.dpToPxRounded(100f)) / density);
                        adSize = new AdSize(widthInDp, heightInDp);
                    }

                    nativeAdView = new NativeExpressAdView(activity);
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(adId);
                    AdRequest adRequest = new AdRequest.Builder()
                                                .build();
                    nativeAdView.loadAd(adRequest);
                    showSplashView(nativeAdView, 1000);
                } else if ("gleins".equals(adSource)) {
                    // Shows only an interstitial that the background preload already finished; no
                    // load is started here.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                interstitialAd.show();
                            }
                        }, 1000);
                    }
                }

                adIndex++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Nulling the ad on close or failure lets the next trip to the background preload a new one. A
     * loaded ad stays until it is shown and closed.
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
        }
    };

    private SplashAdManager() {
        try{
            JSONObject adPageJob = AdConfig.getInstance().getOpenConfig();
            if (adPageJob != null) {
                adList = AdConfig.getInstance().parseAdList(adPageJob);
                // A single entry is doubled into two copies of the same entry.
                if (null != adList && adList.size() == 1) {
                    adList.addAll(adList);
                }
                splashIntervalMillis = AdConfig.getInstance().getIntervalMillis(adPageJob);
                // Example: "5" gives 5000 ms. A value that is not a number throws and is caught,
                // which leaves showTimerMillis at 0 and skips the gleins search below.
                String showTimerValue = adPageJob.optString("fshowtimer");
                if(!TextUtils.isEmpty(showTimerValue)) {
                    showTimerMillis = Integer.parseInt(showTimerValue) * 1000;
                }

                // Only the first gleins entry counts.
                for (AdItem item : adList) {
                    if ("gleins".equals(item.getAdType())) {
                        interstitialUnitId = item.getAdUnitId();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SplashAdManager getInstance() {
        if (instance == null) {
            synchronized (SplashAdManager.class) {
                if (instance == null) {
                    instance = new SplashAdManager();
                }
            }
        }

        return instance;
    }

    /**
     * The view keeps loading during the delay. overridePendingTransition(0, 0) turns off the
     * switch animation.
     */
    private void showSplashView(final View view, long delay) {
        try {
            splashView = view;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, ShowOpenAdActivity.class));
                    activity.overridePendingTransition(0,0);
                }
            }, delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 程序回到前台时，展示开屏广告
     */
    public void onForeground(Activity act) {

        synchronized(this) {
            try{
                // Returns at once when no trip to the background came first, such as on the very
                // first activity start.
                if (lastPauseTime == 0 || pendingSplash == false) {
                    return;
                }
                pendingSplash = false;

                if (AdConfig.getInstance().isOpenConfigEnabled()) {
                    // Example: with showTimerMillis 5000, coming back after 3 s shows nothing, and
                    // coming back after 8 s posts showSplashTask.
                    if (showTimerMillis != 0) {
                        if (System.currentTimeMillis() - lastPauseTime >= showTimerMillis) {
                            activity = act;
                            handler.post(showSplashTask);
                        }
                    }
                }

                //抛出事件，通知应用进入前台
                ParamHolder<Boolean> holder = new ParamHolder<>();
                // Sent on every return that gets past the check above, whether or not a splash was
                // posted.
                holder.setName("SWITCH_FOREGROUND_KEY");
                holder.setValue(true);
                EventBus.getDefault().post(holder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 通过config设置，预加载开屏意界面谷歌广告
     */
    public void preloadInterstitial(Context context) {
        // Keeps at most one interstitial at a time. While a previous one is still loading, or
        // loaded and not yet shown, nothing new is requested.
        try{
            if (AdConfig.getInstance().isOpenConfigEnabled()) {
                if (showTimerMillis != 0) {
                    //有谷歌广告，预加载
                    if (!TextUtils.isEmpty(interstitialUnitId)) {
                        if (interstitialAd == null) {
                            interstitialAd = new InterstitialAd(context);
                            interstitialAd.setAdUnitId(interstitialUnitId);
                            interstitialAd.setAdListener(interstitialAdListener);

                            adRequest = new AdRequest.Builder()
                                    .build();
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public View getSplashView() {
        return splashView;
    }

    /**
     * Registered when the app starts: when its last started activity stops, the app is in the
     * background (the time is kept, a "gleins" interstitial preloaded); when one starts again, it
     * is back in the foreground.
     */
    public static class ForegroundWatcher implements Application.ActivityLifecycleCallbacks {
        /**
         * Started minus stopped activities. Moving from A to B goes 1 to 2 (B starts) then back to
         * 1 (A stops), never to 0, so switching screens is not a trip to the background.
         */
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            // The instance check skips the call before the manager exists. onForeground would
            // return anyway, since no background time has been recorded yet.
            if (started++ == 0 && instance != null) {
                instance.onForeground(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--started == 0) {
                // Creates the manager if needed, so the time and the flag are recorded even if
                // nothing has called getInstance yet.
                SplashAdManager manager = getInstance();
                manager.lastPauseTime = System.currentTimeMillis();
                manager.pendingSplash = true;
                manager.preloadInterstitial(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
