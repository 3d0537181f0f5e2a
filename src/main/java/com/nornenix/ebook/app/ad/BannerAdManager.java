/*
 * Rotates banner ads of three kinds inside a container from the given root view, showing one at a
 * time. setup() reads the container, interval and ad list from config, optionally wires a close
 * button, then calls start(). A Timer thread sends a message every interval; the Handler turns it
 * into a run of rotateTask on its own thread, which loads the next entry by rotateIndex. Each
 * load's success callback goes through addAdView, which keeps only the newest view.
 * pause()/resume() gate rotation through the paused flag, and destroy() stops the timer and
 * releases the views.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.xuli.XuLiAdBannerView;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.widget.AdLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdBannerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BannerAdManager {
    /**
     * Created on the constructing thread's looper; any message, whatever its content, posts one
     * rotation, which moves Timer ticks onto that thread for view work.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handler.post(rotateTask);
        }
    };
    private Timer timer;
    private TimerTask timerTask;
    private boolean paused;
    private long interval;
    private List<AdItem> adItems;
    private Activity activity;
    private AdView adView;
    private AdLayout container;
    private int rotateIndex;
    private AdBannerView bannerView;
    private XuLiAdBannerView xuliBannerView;

    /**
     * Only success matters: the loaded banner is put in the container, while failures are ignored
     * and the next Timer tick simply tries the next entry.
     */
    private OnAdViewListener bannerListener = new OnAdViewListener() {
        @Override
        public void onSuccess(String s) {
            addAdView(bannerView);
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdSwitch(int i) {

        }

        @Override
        public void onAdClick() {

        }
    };

    private OnAdViewListener xuliListener = new OnAdViewListener() {
        @Override
        public void onSuccess(String s) {
            addAdView(xuliBannerView);
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClose() {

        }

        @Override
        public void onAdSwitch(int i) {

        }

        @Override
        public void onAdClick() {

        }
    };

    /**
     * Uses the adView field at load time; if a newer Google banner was started before this one
     * loaded, the newer view is the one added.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            addAdView(adView);
        }
    };

    /**
     * Appends the new view and removes index 0 until one child remains; replaced Google and
     * AdBannerView banners are destroyed as they go.
     */
    private void addAdView(View adView) {
        try {
            container.addView(adView);
            int num = container.getChildCount();
            if (num > 1) { // remove older views, keep only the newest
                for (int i = 0; i < num - 1; i++) {
                    View old = container.getChildAt(0);
                    container.removeViewAt(0);
                    if (old instanceof AdView) {
                        ((AdView) old).destroy();
                    } else if (old instanceof AdBannerView) {
                        ((AdBannerView) old).destroy();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Checked here as well as in the TimerTask, since a message queued before pause()
                // still runs.
                if (!paused) {
                    // rotateIndex modulo list size cycles the entries, e.g. with 2 entries indexes
                    // 0,1,2 give 0,1,0.
                    AdItem adItem = adItems.get(rotateIndex % adItems.size());
                    String type = adItem.getAdType();
                    String unitId = adItem.getAdUnitId();
                    if ("swl".equals(type)) {
                        loadBannerAd(adItem);
                    } else if ("xl".equals(type)) {
                        loadXuliBanner(adItem);
                    } else if ("gle".equals(type)) {
                        loadGoogleBanner(unitId);
                    }
                    // Advances on every unpaused run, even for an unknown type that starts no
                    // load.
                    rotateIndex++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void loadBannerAd(AdItem adItem) {
        try {
            bannerView = new AdBannerView(activity, adItem, interval, false);
            bannerView.setAdViewListener(bannerListener);
            bannerView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadGoogleBanner(String unitId) {
        try {
            adView = new AdView(activity);
            adView.setAdUnitId(unitId);
            // SMART_BANNER lets the ad service pick the banner height for the screen.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdListener(adListener);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadXuliBanner(AdItem adItem) {
        try {
            xuliBannerView = new XuLiAdBannerView(activity, adItem, interval, false);
            xuliBannerView.setAdViewListener(xuliListener);
            xuliBannerView.loadAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        paused = true;
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Returns false when the config gives no ad items or setup fails, leaving the timer unstarted;
     * adItems is parsed only on the first call, so later calls reuse the earlier list.
     */
    public boolean setup(View rootView, Activity activity, JSONObject json, final AdConfig.CloseListener closeListener) {
        try {
            container = rootView.findViewById(R.id.view_shelf_adview_layout);
            // Both branches set the same height; only gravity differs, bottom for the reading
            // screen and top elsewhere.
            if (activity instanceof BookReadActivity) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdConfig.getInstance().getAdPaddingPx());
                container.setLayoutParams(params1);
                container.setGravity(Gravity.BOTTOM);
            } else {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdConfig.getInstance().getAdPaddingPx());
                container.setLayoutParams(params1);
                container.setGravity(Gravity.TOP);
            }
            this.activity = activity;
            this.rotateIndex = 0;
            this.paused = false;
            interval = AdConfig.getInstance().getIntervalMillis(json);
            if (adItems == null) {
                adItems = AdConfig.getInstance().parseAdList(json);
                // A one-entry list is appended to itself so rotation has two identical entries.
                if (adItems.size() == 1) {//重复播放list，排除一个元素的情况
                    adItems.addAll(adItems);
                }
            }
            if (adItems == null || adItems.size() == 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            // The close button appears one second after setup and only when the config enables it.
            boolean closed = AdConfig.getInstance().isClosed(json);
            if (closed) {
                final ImageView imageView = rootView.findViewById(R.id.adview_close_bt);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                imageView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        // The numeric code is handed to the caller's listener unchanged.
                        if (closeListener != null) closeListener.onClose(41);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        start();
        return true;
    }

    public void resume() {
        // The Timer keeps running while paused, so clearing the flag lets the next tick load an ad
        // without restarting it.
        paused = false;
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        paused = true;
        stop();
        if (adView != null) {
            adView.destroy();
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
        // Clears queued Timer messages and the delayed close-button task as well as rotations.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts cleanly: stop() cancels any previous Timer, and a new one is built because a
     * cancelled Timer cannot be reused.
     */
    public void start() {
        stop();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    handler.obtainMessage().sendToTarget();
                }
            }
        };
        // Zero delay loads the first ad right away; interval must be positive, as Timer.schedule
        // rejects a zero or negative period.
        timer.schedule(timerTask, 0, interval);
    }

    public void stop() {
        if (handler != null) {
            // Removes only pending rotations; Timer messages already queued still arrive and post
            // a rotation.
            handler.removeCallbacks(rotateTask);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }
}
