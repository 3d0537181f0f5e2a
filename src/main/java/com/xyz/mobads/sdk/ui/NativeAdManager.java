/*
 * Delivers one feed ad per request to an OnNetiveInfoListener. It takes the first entry of
 * AdManager's cached ads for the id, or else fetches the list on an AsyncTask. Each delivery is
 * followed by randomAdPosition(adId, 0), and onFailed is called only on the fetch path.
 */
package com.xyz.mobads.sdk.ui;

import android.os.AsyncTask;

import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

import java.util.List;

/**
 * 信息流 获取数据
 */
public class NativeAdManager {

    private static NativeAdManager mInstance;

    /**
     * Creates the instance on the first call and returns the same one afterward.
     */
    public static NativeAdManager getInstance() {
        if (mInstance == null) {
            synchronized (NativeAdManager.class) {
                mInstance = new NativeAdManager();
            }
        }
        return mInstance;
    }

    public void getNetiveInfo(final String adId, final OnNetiveInfoListener listener) {
        List<BqAdView> cacheAds = AdManager.getInstance().getCacheAds(adId);
        // On the cached path, a null listener or a null first entry gives no callback at all, not
        // even onFailed.
        if (cacheAds != null && cacheAds.size() > 0) {
            BqAdView qAdBean = cacheAds.get(0);
            if (listener != null && qAdBean != null) {
                listener.onInfo(qAdBean);
                AdManager.getInstance().randomAdPosition(adId, 0);
            }
        } else {
            // The task is not stored, so it cannot be cancelled.
            new AsyncTask<Void, Void, List<BqAdView>>() {
                @Override
                protected List<BqAdView> doInBackground(Void... voids) {
                    return AdManager.getInstance().getAdViewData(adId);
                }

                @Override
                protected void onPostExecute(List<BqAdView> bqAdViews) {
                    super.onPostExecute(bqAdViews);
                    if (bqAdViews != null) {
                        if (bqAdViews.size() > 0) {
                            BqAdView bqAdView = bqAdViews.get(0);
                            if (listener != null && bqAdView != null) {
                                listener.onInfo(bqAdView);
                                AdManager.getInstance().randomAdPosition(adId, 0);
                                return;
                            }
                        }
                    }
                    // A null or empty list, or a null first entry, ends here with onFailed.
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
