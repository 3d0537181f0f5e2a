/*
 * Shows a rotating text ad at the bottom of a reader chapter view through one shared instance from
 * getInstance. showChapterAd parses the ad list from the JSON config once, sizes the container and
 * its RelativeLayout parent, and attaches a view for the list's head entry: an AdTextView for
 * "swl" or a XuLiAdTextView for "xl". A delayed rotateTask moves the head entry to the tail after
 * the configured interval, so a later call shows the next entry. The loading flag keeps at most
 * one rotation pending, and clear drops pending handler work and the parsed list so the next call
 * parses the JSON again.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.xuli.XuLiAdTextView;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

public class ChapterAdManager {

    /**
     * Handler() binds to the Looper of the thread that first loads this class, so rotation and the
     * posted loadAd calls run there.
     */
    private static Handler handler = new Handler();
    private static ChapterAdManager instance = null;
    private List<AdItem> adItems;
    /**
     * chapterKey of the page for which textAd was last built; a different key makes showChapterAd
     * build a new AdTextView.
     */
    private String lastChapterKey;
    private Activity activity;
    private AdTextView textAd;
    private XuLiAdTextView xuliTextAd;
    private long intervalMs;
    /**
     * True while a rotation is scheduled; showChapterAd schedules one only when this is false, and
     * rotateTask clears it.
     */
    private boolean loading;
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // With entries [A, B, C] the list becomes [B, C, A], so the next showChapterAd shows
            // B.
            rotateItem(0);
            loading = false;
        }
    };

    /**
     * Same role as lastChapterKey, but for xuliTextAd.
     */
    private String lastXuliKey;

    /**
     * Checks again under the class lock so that two threads racing on the first call still create
     * only one instance.
     */
    public static ChapterAdManager getInstance() {
        if (instance == null) {
            synchronized (ChapterAdManager.class) {
                if (instance == null) {
                    instance = new ChapterAdManager();
                }
            }
        }
        return instance;
    }

    private String chapterKey(BookChapter chapter) {
        // Joins id, page count and current page, e.g. chapter 12 with 30 pages read to page 4
        // gives "12=30=4", so turning a page also changes the key and brings a fresh ad view.
        return new StringBuilder().append(chapter.getChapterId()).append("=").append(chapter.getAllPage()).append("=").append(chapter.getReadPage()).toString();
    }

    /**
     * Full width, a fixed pixel height (the float is truncated toward zero), pinned to the bottom
     * of a RelativeLayout parent.
     */
    private RelativeLayout.LayoutParams createLayoutParams(float ad_height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) ad_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    /**
     * Removing index i and appending it rotates the list; an empty list makes remove throw, which
     * is printed and ignored.
     */
    private void rotateItem(int i) {
        try {
            if (adItems != null) {
                adItems.add(adItems.remove(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showChapterAd(final LinearLayout adContainer, Activity activity, JSONObject jSONObject, BookChapter bookChapter, float ad_height) {
        // Locks on the instance so two calls cannot interleave updates to the list, the keys and
        // the cached views.
        synchronized (ChapterAdManager.this) {
            this.activity = activity;
            if (adItems == null) {
                adItems = AdConfig.getInstance().parseAdList(jSONObject);
            }

            // Nothing is shown when the config yields no entries; a null result is parsed again on
            // the next call.
            if (adItems == null || adItems.size() == 0) {
                return;
            }

            if (!loading) {
                loading = true;

                // The interval is read from this call's JSON every time a new rotation is
                // scheduled.
                intervalMs = AdConfig.getInstance().getIntervalMillis(jSONObject);
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, intervalMs);

            }

            try {
                // Both the container and its parent get the bottom-aligned params; if the parent
                // is not a RelativeLayout, the cast throws and the catch skips the sizing, but the
                // ad is still placed.
                adContainer.setLayoutParams(createLayoutParams(ad_height));
                ((RelativeLayout) adContainer.getParent()).setLayoutParams(createLayoutParams(ad_height));
                // 10 dp of padding on every side, as whole pixels.
                int adHeight = DisplayUtils.dpToPxRounded(10.0f);
                adContainer.setPadding(adHeight, adHeight, adHeight, adHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Always shows the list head; rotateTask, not this call, decides which entry that
                // is.
                AdItem item = adItems.get(0);
                String type = item.getAdType();
                String adUnitId = item.getAdUnitId();
                if ("swl".equals(type)) {
                    // a new ad view is only created when the chapter or page changed
                    if (!chapterKey(bookChapter).equals(lastChapterKey) || textAd == null) {
                        lastChapterKey = chapterKey(bookChapter);
                        textAd = new AdTextView(this.activity, adUnitId);

                        // loadAd is posted, so it runs after this call returns and the view is in
                        // the container.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                textAd.loadAd();
                            }
                        });
                    }


                    // A View can have only one parent, so a cached view still held by an earlier
                    // container is detached by clearing that container; its other children are
                    // removed too.
                    LinearLayout parent = (LinearLayout) textAd.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    adContainer.addView(textAd);

                } else if ("xl".equals(type)) {
                    if (!chapterKey(bookChapter).equals(lastXuliKey) || xuliTextAd == null) {
                        lastXuliKey = chapterKey(bookChapter);
                        xuliTextAd = new XuLiAdTextView(this.activity, adUnitId);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                xuliTextAd.loadAd();
                            }
                        });
                    }

                    LinearLayout parent = (LinearLayout) xuliTextAd.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }

                    adContainer.addView(xuliTextAd);
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    public void clear() {
        // Drops the pending rotation and any loadAd posts still queued on the shared handler.
        handler.removeCallbacksAndMessages(null);
        adItems = null;
        lastChapterKey = null;
        loading = false;
    }
}
