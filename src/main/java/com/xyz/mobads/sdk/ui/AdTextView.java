/*
 * Shows a one-line text ad for a zone. loadAd uses AdManager's cached ads for the zone when there
 * are any, or else fetches them on an AsyncTask. setAdView then takes the first entry, shows its
 * title through a main-thread Handler and calls randomAdPosition after each display. When play is
 * on, a Timer takes the first cached ad again every 18 seconds and shows its title. The timer
 * starts from setAdView or on attach and is cancelled on detach. Clicks open the current ad
 * through AdManager.goBrowser.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.xyz.mobads.sdk.AdManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdTextView extends AppCompatTextView {

    private BqAdView mBqAdView;

    /**
     * Must be set through setPlay before an ad arrives or before attach for rotation to start.
     */
    private boolean isPlay = false;

    private String mZoneid;

    private Timer mTimer;

    private OnAdViewListener mAdViewListener;

    /**
     * Static Handler bound to the Looper of the thread that loads the class; setText posts through
     * it so Timer-thread updates reach that thread.
     */
    private static Handler mHandler = new Handler();

    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;

    /**
     * The XML constructor leaves mZoneid null, so loadAd on this instance reports error -100.
     */
    public AdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdTextView(Context context, String appid) {
        super(context);
        mZoneid = appid;
        init();

    }

    private void init() {
        setGravity(Gravity.CENTER);
        try{
            setTextColor(Color.parseColor("#12B7F5"));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Horizontal padding is 10dp and vertical padding is 5dp.
            int dip5 = DisplayUtils.dpToPxRounded(10);

            int dip2 = DisplayUtils.dpToPxRounded(5);
            setPadding(dip5, dip2, dip5, dip2);
        }catch (Exception e){
            e.printStackTrace();
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any ad is shown does nothing, not even onAdClick.
                if (mBqAdView != null) {
                    AdManager.getInstance().goBrowser(getContext(), mZoneid, mBqAdView);
                    if (mAdViewListener != null) {
                        mAdViewListener.onAdClick();
                    }
                }

            }
        });

    }

    public void setAdViewListener(OnAdViewListener adViewListener) {
        mAdViewListener = adViewListener;

    }

    /**
     * 展示广告
     *
     * @param data
     */
    private void setAdView(List<BqAdView> data) {

        // A null list reports error -10002, while an empty non-null list reports onSuccess but
        // shows nothing.
        if (data != null) {
            if (mAdViewListener != null) {
                mAdViewListener.onSuccess(mZoneid);
            }
            if (data.size() > 0) {
                mBqAdView = data.get(0);
                setText();

                // Called after every display, as in startPlay and NativeAdManager.
                AdManager.getInstance().randomAdPosition(mZoneid, 0);
                if (isPlay) {
                    startPlay();
                }
            }

        } else {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }
    /**
     * 展示广告文字
     */
    private void setText() {
        // onAdShow fires on every display, including each timer rotation.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBqAdView != null) {
                    if (mAdViewListener != null) {
                        mAdViewListener.onAdShow();
                    }
                    setText(mBqAdView.getAdtitle());
                }
            }
        });

    }

    /**
     * 加载广告位,进行广告初始化
     */
    public void loadAd() {
        if (TextUtils.isEmpty(mZoneid)) {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
            return;
        }
        List<BqAdView> cacheAds = AdManager.getInstance().getCacheAds(mZoneid);

        if (cacheAds != null && cacheAds.size() > 0) {
            setAdView(cacheAds);
        } else {
            if (mAdViewTask != null) {
                mAdViewTask.cancel(true);
            }
            mAdViewTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                @Override
                protected List<BqAdView> doInBackground(Void... voids) {
                    return AdManager.getInstance().getAdViewData(mZoneid);
                }

                @Override
                protected void onPostExecute(List<BqAdView> bqAdViews) {
                    super.onPostExecute(bqAdViews);

                    setAdView(bqAdViews);
                }
            };
            mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public void setTxtGravity(int gravity) {
        setGravity(gravity);
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public void startPlay() {
            // Cancelling first keeps only one rotation timer running.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // The first tick comes after 18,000 ms and repeats every 18,000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks are skipped while AdManager reports a pause.
                    if (!AdManager.getInstance().isAdsdkOnPause()){
                        try{
                            List<BqAdView> data = AdManager.getInstance().getCacheAds(mZoneid);
                            // A null or empty cache throws here; the error is printed and the old
                            // title stays.
                            mBqAdView = data.get(0);
                            setText();
                            AdManager.getInstance().randomAdPosition(mZoneid, 0);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }, 18000, 18000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching resumes rotation only when play is on and an ad has been shown.
        if (isPlay && mBqAdView != null) {
            startPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped, and the next
            // startPlay creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

}
