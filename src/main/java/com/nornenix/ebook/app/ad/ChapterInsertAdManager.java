/*
 * Shows one ad strip at the bottom of a reading page. The ad source comes from the head of a
 * parsed list, and that list is rotated once per configured interval. showChapterAd is the entry
 * point: it parses the list on first use, starts the rotation timer, sizes the container, then
 * hands off to showSwlAd, showXuliAd or showGoogleAd by the item's type. Each of those keeps one
 * view and builds a new one only when the chapter key changes, when a failure cleared the key, or
 * when no view exists yet, so redrawing the same page reattaches the loaded ad. release() drops
 * all posted work and the list, so the next call starts over.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.xuli.XuLiAdInsertView;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdInsertView;

import java.util.List;

import org.json.JSONObject;

public class ChapterInsertAdManager {
    /**
     * Created once by getInstance and shared by every reading page.
     */
    private static ChapterInsertAdManager instance;
    private Handler handler;
    private AdInsertView adView;
    private XuLiAdInsertView xuliAdView;
    private NativeExpressAdView nativeAdView;
    /**
     * Entries from the page config; the head entry is the one shown. It is null until the first
     * showChapterAd and again after release(), and either way the next call parses the config
     * anew.
     */
    private List<AdItem> adList;
    /**
     * Set only when a rotation cycle starts, and also handed to each swl and xl view built during
     * that cycle.
     */
    private long intervalMillis;
    /**
     * True while rotateTask is waiting, so repeated showChapterAd calls do not stack extra timers.
     */
    private boolean isTiming;
    private LinearLayout container;
    private Activity activity;
    /**
     * Shared by the swl and gle paths; a failure in either one sets it to null, which forces a
     * rebuild on the next show.
     */
    private String lastChapterKey;
    /**
     * Plays the same role for the xl path alone, so xl pages are tracked apart from swl and gle
     * pages.
     */
    private String lastXuliChapterKey;
    private float density;

    /**
     * Fires once per cycle and moves the head entry to the end, so the next showChapterAd picks
     * the following source; for example [A, B, C] becomes [B, C, A]. Clearing isTiming lets that
     * next call arm a new cycle, since nothing rearms the timer here.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            moveAdToEnd(0);
            isTiming = false;
        }
    };

    /**
     * Runs from the handler queue, after the showSwlAd call that posted it has added the view to
     * container, as long as that call ran on the handler's thread.
     */
    private Runnable loadAdTask = new Runnable() {
        @Override
        public void run() {
            if (null != adView) {
                adView.loadAd();
            }
        }
    };

    private Runnable loadXuliAdTask = new Runnable() {
        @Override
        public void run() {
            if (null != xuliAdView) {
                xuliAdView.loadAds();
            }
        }
    };

    /**
     * Builds a plain request with no targeting options each time it runs.
     */
    private Runnable loadNativeAdTask = new Runnable() {
        @Override
        public void run() {
            if (null != nativeAdView) {
                AdRequest adRequest = new AdRequest.Builder()
                                            .build();
                nativeAdView.loadAd(adRequest);
            }
        }
    };

    private OnAdViewListener adViewListener = new OnAdViewListener() {
        @Override
        public void onSuccess(String result) {

        }

        @Override
        public void onFailure(ErrorInfo error) {
            // With the key cleared, the next showChapterAd for any page builds a new view and
            // tries again.
            lastChapterKey = null;
        }

        @Override
        public void onAdSwitch(int type) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdClose() {

        }
    };

    private OnAdViewListener xuliAdViewListener = new OnAdViewListener() {
        @Override
        public void onSuccess(String result) {

        }

        @Override
        public void onFailure(ErrorInfo error) {
            // Same retry rule as the swl listener, applied to the xl key.
            lastXuliChapterKey = null;
        }

        @Override
        public void onAdSwitch(int type) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdClose() {

        }
    };

    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            // Same retry rule, through the key it shares with the swl path.
            lastChapterKey = null;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    };

    /**
     * Full-width, fixed-height params aligned to the bottom of a RelativeLayout parent; height is
     * in pixels and truncated to int.
     */
    private RelativeLayout.LayoutParams createLayoutParams(float height) {
        RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return layoutParams;
    }

    private ChapterInsertAdManager() {
        // The no-argument Handler binds to the looper of the creating thread, so the first
        // getInstance call must come from a thread that has one, such as the main thread.
        handler = new Handler();
        // Density here is the display density (densityDpi / 160), e.g. 480 dpi gives 3.0. It
        // converts pixel sizes to the dp values AdSize takes.
        density = AppContext.getInstance().getResources().getDisplayMetrics().density;
    }

    public static ChapterInsertAdManager getInstance() {
        if (null == instance) {
            synchronized (ChapterInsertAdManager.class) {
                if (null == instance) {
                    instance = new ChapterInsertAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Joins name, id, total pages and read page with "=", e.g. "Ch1=42=10=3". Turning to another
     * page changes the key and so yields a new ad view.
     */
    private String buildChapterKey(BookChapter chapter) {
        String chapterKey = chapter.getChapterName()+"="+chapter.getChapterId()+"="+
                            chapter.getAllPage()+"="+chapter.getReadPage();
        return chapterKey;
    }

    /**
     * On an empty list remove throws before add runs; the exception is printed and the list stays
     * as it was.
     */
    private void moveAdToEnd(int index) {
        try {
            if (null != adList) {
                adList.add(adList.remove(index));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSwlAd(BookChapter chapter, AdItem adItem) {
        try {
            String curChapterKey = buildChapterKey(chapter);
            // Otherwise the view already loaded for this page is reused and only reattached below.
            if (!curChapterKey.equals(lastChapterKey) || null == adView) {
                lastChapterKey = buildChapterKey(chapter);

                adView = new AdInsertView(activity, adItem, intervalMillis, false);
                adView.setAdViewListener(adViewListener);
                handler.post(loadAdTask);
            }
            // An Android view can have only one parent, so the old parent is emptied before the
            // view is added to container. If that parent is container itself, it is cleared and
            // the view is added back. A parent that is not a LinearLayout throws here; the catch
            // prints it and the view is not shown.
            LinearLayout layout = (LinearLayout)adView.getParent();
            if (null != layout) {
                layout.removeAllViews();
            }
            container.addView(adView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showGoogleAd(BookChapter chapter, String adId, String newAdId, boolean first, AdSize adSize) {
        try {
            String curChapterKey = buildChapterKey(chapter);
            // Besides the key check, the old native view is destroyed before a new one replaces
            // it.
            if (!curChapterKey.equals(lastChapterKey) || null == nativeAdView) {
                lastChapterKey = buildChapterKey(chapter);
                if (null != nativeAdView) {
                    nativeAdView.destroy();
                }
                nativeAdView = new NativeExpressAdView(activity);
                // first is true when the slot is taller than 250 dp. It picks the primary unit id,
                // otherwise the secondary one is used; the size is the same in both cases.
                if (first) {
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(adId + "");

                } else {
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(newAdId + "");
                }

                nativeAdView.setAdListener(nativeAdListener);

                handler.post(loadNativeAdTask);
            }
            LinearLayout layout = (LinearLayout)nativeAdView.getParent();
            if (null != layout) {
                layout.removeAllViews();
            }
            container.addView(nativeAdView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showXuliAd(BookChapter chapter, AdItem adItem) {
        try {
            String curChapterKey = buildChapterKey(chapter);
            // Follows the showSwlAd flow, with the xl view and its own key.
            if (!curChapterKey.equals(lastXuliChapterKey) || null == xuliAdView) {
                lastXuliChapterKey = buildChapterKey(chapter);

                xuliAdView = new XuLiAdInsertView(activity, adItem, intervalMillis, false);
                xuliAdView.setAdViewListener(xuliAdViewListener);
                handler.post(loadXuliAdTask);
            }
            LinearLayout layout = (LinearLayout)xuliAdView.getParent();
            if (null != layout) {
                layout.removeAllViews();
            }
            container.addView(xuliAdView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * dpi and height are divided by density below as pixel sizes, and height also becomes the
     * container height. container must sit inside a RelativeLayout; if not, the layout step
     * throws, the exception is printed, and the ad is still added.
     */
    public void showChapterAd(LinearLayout mContainer, Activity mActivity, JSONObject adPageJob, BookChapter chapter,float dpi, float height) {

        container = mContainer;
        activity = mActivity;

        // Parsed only once, so adPageJob is ignored on later calls until release() clears the
        // list.
        if (adList == null) {
            adList = AdConfig.getInstance().parseAdList(adPageJob);
        }

        if (adList == null || adList.size() == 0) {
            return;
        }

        // Starts one rotation cycle with the interval read from the config passed in this call.
        if (!isTiming) {
            isTiming = true;
            intervalMillis = AdConfig.getInstance().getIntervalMillis(adPageJob);
            handler.postDelayed(rotateTask, intervalMillis);
        }

        try {
            container.setLayoutParams(createLayoutParams(height));
            ((RelativeLayout)container.getParent()).setLayoutParams(createLayoutParams(height));

            // 10 dp of padding on every side, converted to whole pixels.
            int baseMargin = DisplayUtils.dpToPxRounded(10.0f);

            container.setPadding(baseMargin, baseMargin, baseMargin, baseMargin);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The head entry is always the one used; the list order changes only in rotateTask.
        AdItem adItem = adList.get(0);
        String adSource = adItem.getAdType();
        String adId = adItem.getAdUnitId();

        try {
            // Types other than swl, xl and gle add no view, but the container has already been
            // sized and padded.
            if ("swl".equals(adSource)) {
                showSwlAd(chapter, adItem);
            }  else if ("xl".equals(adSource)) {
                showXuliAd(chapter, adItem);
            } else if ("gle".equals(adSource)) {
                // Example: dpi 1080 and height 900 at density 3.0 give a 360 x 300 dp ad, and 300
                // > 250 selects the primary unit id. A height of 600 gives 200 dp and selects the
                // secondary id.
                int widthDp = (int) (dpi / density);
                int heightDp = (int) (height / density);
                boolean firstRequest =  heightDp > 250;
                AdSize adSize = new AdSize(widthDp, heightDp);
                String newAdId = adItem.getSecondaryAdId();

                showGoogleAd(chapter, adId, newAdId, firstRequest, adSize);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Destroys the native view and removes every pending task on the handler, rotateTask included.
     * It then clears the list and the swl/gle key, so the next showChapterAd parses the config and
     * rebuilds. The xl key and view are left as they are.
     */
    public void release() {
        if (null != nativeAdView) {
            nativeAdView.destroy();
        }
        handler.removeCallbacksAndMessages(null);
        isTiming = false;

        adList = null;
        lastChapterKey = null;
    }
}
