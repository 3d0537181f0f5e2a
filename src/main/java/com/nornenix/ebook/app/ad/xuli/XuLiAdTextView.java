/*
 * Provides a text view that shows the title of the first ad for a position id and opens that ad's
 * link when tapped. loadAd cancels any earlier load and fetches the list on the AsyncTask pool.
 * setAdView then gets the list on the main thread, tells the listener, keeps the first ad and
 * calls showAd. showAd posts to a shared handler, which sets the text and saves a display report
 * with fixed five-second timings. Clicks do nothing until an ad has been stored.
 */
package com.nornenix.ebook.app.ad.xuli;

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

import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.nornenix.ebook.app.utils.DisplayUtils;

import java.util.List;

public class XuLiAdTextView extends AppCompatTextView{
    private OnAdViewListener adListener;
    /**
     * Used as the position id for both fetching and reporting. The AttributeSet constructor leaves
     * it null, so loadAd then reports error -100.
     */
    private String appId;
    private BqAdView ad;
    private AsyncTask<Void, Void, List<BqAdView>> loadTask;

    public XuLiAdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public XuLiAdTextView(Context context, String appId) {
        super(context);
        this.appId = appId;
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        try {
            setTextColor(Color.parseColor("#12B7F5"));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding_hor = DisplayUtils.dpToPxRounded(10f);
            int padding_vec = DisplayUtils.dpToPxRounded(5f);
            setPadding(padding_hor, padding_vec, padding_hor, padding_vec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before an ad has loaded are ignored and notify no one.
                if (ad != null) {
                    XuLiAdManager.getInstance().openAdLink(getContext(), appId ,ad);
                    if(adListener != null) adListener.onAdClick();
                }
            }
        });
    }

    /**
     * Static, so every instance posts through the same Handler.
     */
    private static Handler uiHandler = new Handler();

    private void showAd() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    if(adListener != null){
                        adListener.onAdShow();
                    }
                    setText(ad.getAdtitle());
                    // Both timings are fixed at 5000 ms; saveAdReport sends displayTime as "5"
                    // seconds and loadTime as "5000".
                    long displayTime = 5 * 1000;
                    long loadTime = 5*1000;
                    XuLiAdManager.getInstance().saveAdReport(appId,ad,true,displayTime,loadTime);
                }
            }
        });
    }

    private void setAdView(List<BqAdView> ads) {
        if (ads != null) {
            if(adListener != null){
                // Success is reported even for an empty list, in which case the text and stored ad
                // stay unchanged.
                adListener.onSuccess(appId);
            }
            if (ads.size() > 0) {
                // Only the first ad is kept; later entries are dropped.
                this.ad = ads.get(0);
                showAd();
            }
        } else {
            if(adListener != null){
                adListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    public void loadAd() {
        if (TextUtils.isEmpty(appId)) {
            if(adListener != null){
                adListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
        } else {
            if (loadTask != null) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
                // newest load reaches setAdView.
                loadTask.cancel(true);
            }
            loadTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                protected List<BqAdView> requestAds(Void... params) {
                    return XuLiAdManager.getInstance().getAdList(appId);
                }

                protected void deliverResult(List<BqAdView> result) {
                    super.onPostExecute(result);
                    setAdView(result);
                }

                @Override
                protected List<BqAdView> doInBackground(Void... params) {
                    return requestAds(params);
                }

                @Override
                protected void onPostExecute(List<BqAdView> result) {
                    deliverResult(result);
                }
            };
            // Runs in parallel on the shared pool rather than the serial default executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    public void setAdViewListener(OnAdViewListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Only sets gravity; it overrides the CENTER applied in initView.
     */
    public void setTxtGravity(int gravity) {
        setGravity(gravity);
    }
}
