/*
 * Shows a single ad image from a zone, with a close button in its top-right corner, and reports to
 * an OnSplashAdListener. loadAd takes AdManager's cached ads or fetches them on a background
 * AsyncTask. setAdView then uses only the first ad: it stores the ad as this view's tag, reports
 * success and has BqImageLoader draw it, and onAdShow fires once the image has loaded. A tap on
 * the image reads the tag back to open the ad, and a tap on the close button dismisses it.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdBean;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.nornenix.ebook.app.utils.DisplayUtils;

import java.util.List;

public class AdInsertScreenView extends RelativeLayout implements View.OnClickListener {

    /**
     * Ad unit id; an empty value makes loadAd fail with code -100.
     */
    private String mZoneid;
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;

    private OnSplashAdListener mSplashAdListener;
    /**
     * The AdBean's ad type, passed to the image loader together with displayTime.
     */
    private String mAdType;
    //论播放时间
    private long displayTime;
    private ImageView mImageView;
    private BqCloseView mCloseView;

    public AdInsertScreenView(Context context, AdBean mAdBean, long displayTime) {
        super(context);
        this.mAdType = mAdBean.getAdType();
        this.mZoneid = mAdBean.getAdUnitId();
        this.displayTime = displayTime;
        init();
    }

    private void init() {
        mImageView = new ImageView(getContext());
        // FIT_XY stretches the image to whatever size the posted runnable below sets.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView);
        mImageView.setOnClickListener(this);
        // Posted so the sizes are read later on the UI thread rather than during construction,
        // when no layout has happened and they are zero.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                int width = mImageView.getWidth();
                int height = mImageView.getHeight();

                // Scales the image up to the container's width but never down. With a 1080 px
                // container and a 540x300 image, sc is 2 and the result is 1080x600. A 1440 px
                // wide image in the same container keeps a scale of 1.
                double sc = (float) getWidth() / (float) width;
                if (sc < 1) {
                    sc = 1;
                }
                width = (int) (width * sc);
                height = (int) (height * sc);
                // A zero image width is still zero after scaling, because 0 times an infinite
                // ratio casts to 0. A 2:3 box as wide as the container is used instead, for
                // example 1080x1620.
                if (width == 0) {
                    width = getWidth();
                    height = width * 3 / 2;
                }
                mImageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            }
        });
        LayoutParams coParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int b = DisplayUtils.dpToPxRounded(23.0f);
        mCloseView = new BqCloseView(getContext(), b);
        addView(mCloseView, coParams);
        mCloseView.setOnClickListener(this);
    }


    private void setAdView(List<BqAdView> bqResponseBean) {
        if ((null != bqResponseBean) && (bqResponseBean.size() > 0)) {
            BqAdView bqAdView = bqResponseBean.get(0);
            // The tag carries the shown ad to onClick; until an ad arrives it stays null and a tap
            // opens nothing.
            setTag(bqAdView);
            if (mSplashAdListener != null) {
                // onSuccess means ads were received; onAdShow comes later, and only if the image
                // loads.
                mSplashAdListener.onSuccess(mZoneid);
            }
            BqImageLoader.getInstance().loadAdImage(mZoneid, bqAdView, mImageView, mAdType, displayTime, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdShow();
                    }
                }
            });
            // Passes position 0 for the one ad shown.
            AdManager.getInstance().randomAdPosition(mZoneid, 0);
        } else {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    /**
     * 摧毁资源
     */
    public void destroy() {
        // Cancelling the pending fetch keeps a late result from reaching setAdView after the view
        // is discarded.
        if (null != mAdViewTask) {
            mAdViewTask.cancel(true);
        }
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        // A cache hit calls setAdView synchronously, so the listener must be set before this call
        // to hear about it.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
        } else {
            List<BqAdView> list = AdManager.getInstance().getCacheAds(mZoneid);
            if (null != list && list.size() > 0) {
                setAdView(list);
            } else {
                // An earlier fetch is cancelled so that only the newest result is shown.
                if (null != mAdViewTask) {
                    mAdViewTask.cancel(true);
                }
                mAdViewTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                    @Override
                    protected List<BqAdView> doInBackground(Void... params) {
                        return AdManager.getInstance().getAdViewData(mZoneid);
                    }

                    @Override
                    protected void onPostExecute(List<BqAdView> response) {
                        super.onPostExecute(response);
                        // Runs on the main thread, where the image view may be changed.
                        setAdView(response);
                    }
                };
                mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view == mImageView) {
            // onAdClick is still reported when no ad has been tagged yet.
            BqAdView bqAdView = (BqAdView) getTag();
            if (null != bqAdView) {
                AdManager.getInstance().goBrowser(getContext(), mZoneid, bqAdView);
            }
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdClick();
            }
        } else {
            if (null != mSplashAdListener) {
                mSplashAdListener.onAdDismissed();
            }
        }
    }

    /**
     * 广告状态监听器
     */
    public void setAdViewListener(OnSplashAdListener splashAdListener) {
        this.mSplashAdListener = splashAdListener;
    }
}
