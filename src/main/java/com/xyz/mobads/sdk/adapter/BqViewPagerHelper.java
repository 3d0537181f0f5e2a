/*
 * Fills a ViewPager with one image page per ad and can rotate through the pages on a main-thread
 * Handler. init installs the adapter and a page-change listener that reports each switch to both
 * listeners, then reapplies the current play flag. setPlay cancels any pending turn; when playing,
 * with a pager set and a positive display time, it schedules the turn runnable. That runnable
 * advances one page and reschedules itself through setPlay. Rotation needs init to have run first,
 * because a turn reads the pager.
 */
package com.xyz.mobads.sdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.ad.AdBean;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;

import java.util.List;

/**
 * Fills an ad view's pager with one image page per ad. A tap on a page goes to the slide
 * listener; while playing, the pager turns to the next page every display time.
 */
public class BqViewPagerHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewPager pager;
    private long displayMillis;
    private boolean play;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter().getCount();
            // The modulo wraps from the last page back to the first, e.g. with 3 ads, page 2 goes
            // to page 0.
            pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            // Rescheduling through setPlay removes the old callback first, so only one turn is
            // ever pending.
            setPlay(play);
        }
    };

    public void init(ViewPager pager, final Context context, final AdBean slot, final long displayMillis, final List<BqAdView> ads,
                     final OnAdViewListener adListener, final OnItemSlideOnclickListenner slideListener) {
        this.pager = pager;
        this.displayMillis = displayMillis;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ads.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final BqAdView ad = ads.get(position);
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        slideListener.onClick(ad);
                    }
                });
                // The loader gets the slot's unit id, ad type and the display time; onAdShow fires
                // only after a successful load.
                BqImageLoader.getInstance().loadAdImage(slot.getAdUnitId(), ad, image, slot.getAdType(), displayMillis,
                        new BqImageLoader.OnLoadImageListener() {
                            @Override
                            public void onSuccess() {
                                if (adListener != null) adListener.onAdShow();
                            }
                        });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Clearing first drops listeners left by an earlier init on the same pager, so a switch is
        // not reported twice.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                slideListener.onSwitch(position);
                if (adListener != null) adListener.onAdSwitch(position);
            }
        });
        // A play flag set before init, e.g. setPlay(true) while pager was still null, takes effect
        // here.
        setPlay(play);
    }

    public void setPlay(boolean play) {
        this.play = play;
        handler.removeCallbacks(turn);
        // A zero or negative display time never schedules a turn, so the pager stays on its page.
        if (play && pager != null && displayMillis > 0) {
            handler.postDelayed(turn, displayMillis);
        }
    }
}
