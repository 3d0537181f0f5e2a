/*
 * Shows a zone's ads as an interstitial: a pager fed by BqViewPagerHelper fills the layout, and an
 * optional close button appears once ads arrive. loadAd takes AdManager's cached ads or fetches
 * them on a background AsyncTask. setAdView then reports success or failure to the
 * OnAdViewListener and fills the pager. Ad taps open the ad through AdManager and are reported as
 * clicks, and the close button reports onAdClose. Autoplay and swiping start off and are switched
 * with setPlay and setTouchScroll.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdBean;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.adapter.BqViewPagerHelper;
import com.xyz.mobads.sdk.bean.AdSizeManger;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;
import com.nornenix.ebook.app.utils.DisplayUtils;

import java.util.List;

/**
 * 插屏广告
 */
public class AdInsertView extends RelativeLayout implements View.OnClickListener {

    /**
     * Ad unit id; an empty value makes loadAd fail with code -100.
     */
    private String mZoneid;
    private AdBean mAdBean;
    /**
     * The latest fetch, kept so that loadAd and destroy can cancel it.
     */
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;
    private OnAdViewListener mAdViewListener;
    private BqViewPagerHelper mBqViewPagerHelper;
    private BqNoScrollViewPager mViewPager;
    private boolean isShowClose;
    /**
     * Null unless isShowClose was true, hence the null check before it is shown.
     */
    private BqCloseView mCloseView;
    //论播放时间
    private long displayTime;

    public AdInsertView(Context context, AdBean mAdBean, long displayTime, boolean isShowClose) {
        super(context);
        this.mAdBean = mAdBean;
        mZoneid = mAdBean.getAdUnitId();
        this.displayTime = displayTime;
        this.isShowClose = isShowClose;
        init();
    }

    private void init() {
        // The pager fills this layout in both directions, although it is built with the 320x50
        // size setting.
        RelativeLayout.LayoutParams bannerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        try {
            AdSizeManger adSizeManger = AdSizeManger.SIZE_320x50;
            mViewPager = new BqNoScrollViewPager(getContext(), adSizeManger);
            addView(mViewPager, bannerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure while creating the 22 dp close button is printed and skipped, which leaves
        // mCloseView null.
        try {
            if (isShowClose) {
                LayoutParams coParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                coParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int b = DisplayUtils.dpToPxRounded(22.0f);
                mCloseView = new BqCloseView(getContext(), b);
                // Kept invisible until setAdView has ads to show.
                mCloseView.setVisibility(INVISIBLE);
                addView(mCloseView, coParams);
                mCloseView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created before setPlay, which forwards to it, so that autoplay and touch swiping can
        // both start disabled.
        mBqViewPagerHelper = new BqViewPagerHelper();
        setPlay(false);
        setTouchScroll(false);
    }

    /**
     * A null or empty list reports failure -10002. A non-empty list reports success, fills the
     * pager and shows the close button.
     */
    private void setAdView(List<BqAdView> bqResponseBean) {
        if (null != bqResponseBean && bqResponseBean.size() > 0) {
            if (mAdViewListener != null) {
                mAdViewListener.onSuccess(mZoneid);
            }
            if (bqResponseBean.size() > 0) {
                //设置ViewPager参数
                mBqViewPagerHelper.init(mViewPager, getContext(), mAdBean, displayTime, bqResponseBean, mAdViewListener, new OnItemSlideOnclickListenner() {
                    @Override
                    public void onClick(BqAdView bqAdView) {
                        AdManager.getInstance().goBrowser(getContext(), mZoneid, bqAdView);
                        if (null != mAdViewListener) {
                            mAdViewListener.onAdClick();
                        }
                    }

                    @Override
                    public void onSwitch(int position) {
                    }
                });
                // Passes position 0 for the first page once the pager is filled.
                AdManager.getInstance().randomAdPosition(mZoneid, 0);
                //有广告信息之后，再显示关闭按钮
                if (mCloseView != null) {
                    mCloseView.setVisibility(VISIBLE);
                }

            }

        } else {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    /**
     * 摧毁资源
     */
    public void destroy() {
        // Cancelling keeps a late fetch from calling setAdView on a discarded view.
        if (null != mAdViewTask) {
            mAdViewTask.cancel(true);
        }
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        // A cache hit calls setAdView synchronously, so the listener must already be set for
        // callbacks to arrive.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
        } else {
            List<BqAdView> list = AdManager.getInstance().getCacheAds(mZoneid);
            if (null != list && list.size() > 0) {
                setAdView(list);
            } else {
                // Only the newest fetch is allowed to finish, so its list is the one shown.
                if (null != mAdViewTask) {
                    mAdViewTask.cancel(true);
                }
                mAdViewTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                    @Override
                    protected List<BqAdView> doInBackground(Void... params) {
                        // Runs on a pool thread; setAdView turns a null or empty result into
                        // failure -10002.
                        return AdManager.getInstance().getAdViewData(mZoneid);
                    }

                    @Override
                    protected void onPostExecute(List<BqAdView> response) {
                        super.onPostExecute(response);
                        // Back on the main thread, where views may be changed.
                        setAdView(response);
                    }
                };
                mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The pager's taps go through the slide click callback, so only the close button arrives
        // here.
        if (view == this.mCloseView) {
            if (null != mAdViewListener) {
                mAdViewListener.onAdClose();
            }
        }
    }

    /**
     * 广告状态监听器
     */
    public void setAdViewListener(OnAdViewListener adViewListener) {
        this.mAdViewListener = adViewListener;
    }

    /**
     * 设置广告是否轮播
     */
    public void setPlay(boolean isPlay) {
        mBqViewPagerHelper.setPlay(isPlay);
    }

    /**
     * 设置广告条是否可以滑动（触屏）
     */
    public void setTouchScroll(boolean scroll) {
        // Forwards to the pager; init passes false, so touch swiping starts off.
        mViewPager.setSlideAnimation(scroll);
    }
}
