/*
 * Shows a slot's ads in a pager that fills this RelativeLayout and is built with
 * AdSizeManger.SIZE_320x50, with an optional close button at the top right. loadAds fetches the ad
 * list on a background thread. setAdView then reports onSuccess or onFailure and fills the pager
 * through BqViewPagerHelper, and the close button appears only after ads arrive. No reference to
 * the request is kept, so each loadAds call runs to completion and each result reinitialises the
 * pager.
 */
package com.nornenix.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.adapter.BqViewPagerHelper;
import com.xyz.mobads.sdk.bean.AdSizeManger;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;

import java.util.List;

/**
 * 描述：自定义悬浮窗控件
 */
public class XuLiAdInsertView extends RelativeLayout implements View.OnClickListener {
    private String appId;
    private AdItem slotInfo;
    private BqViewPagerHelper viewPagerHelper;
    private BqNoScrollViewPager viewPager;
    private long timeMillis;
    private OnAdViewListener adViewListener;
    private BqCloseView closeView;     //广告关闭按钮
    private boolean showCloseButton;   //是否需要展示关闭按钮

    /**
     * Fields are set before initViews because initViews reads showCloseButton.
     */
    public XuLiAdInsertView(Context context, AdItem slotInfo, long timeMillis, boolean showCloseButton) {
        super(context);
        this.slotInfo = slotInfo;
        this.appId = slotInfo.getAdUnitId();
        this.timeMillis = timeMillis;
        this.showCloseButton = showCloseButton;
        this.initViews();
    }

    private void initViews() {
        // The pager's layout params fill the parent, while the pager itself is built with the
        // SIZE_320x50 size.
        RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        try {
            viewPager = new BqNoScrollViewPager(this.getContext(), AdSizeManger.SIZE_320x50);
            this.addView(viewPager, viewParam);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The close button is added after the pager so it draws above it. It starts invisible
        // until setAdView has ads.
        try {
            if (this.showCloseButton) {
                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // 22 dp is converted to whole pixels for BqCloseView.
                int model = com.nornenix.ebook.app.utils.DisplayUtils.dpToPxRounded(22.0F);
                closeView = new BqCloseView(this.getContext(), model);
                closeView.setVisibility(View.INVISIBLE);
                this.addView(closeView, closeParams);
                closeView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must exist before setPlay below, which delegates to it.
        viewPagerHelper = new BqViewPagerHelper();
        this.setPlay(false);        //设置IMG容器轮播是否自动播放
        this.setTouchScroll(false);//设置能否手动滑动
    }

    private void setAdView(List<BqAdView> list) {
        if (null != list && list.size() > 0) {
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }
            if (list.size() > 0) {
                // A tap on an ad opens that ad's link through XuLiAdManager and then reports
                // onAdClick; slide switches are ignored.
                viewPagerHelper.init(viewPager, this.getContext(), slotInfo, timeMillis, list, adViewListener, new OnItemSlideOnclickListenner() {
                    @Override
                    public void onClick(BqAdView bqAdView) {//用户点击广告区域打开广告落地页
                        XuLiAdManager.getInstance().openAdLink(XuLiAdInsertView.this.getContext(), appId, bqAdView);
                        if (adViewListener != null) {
                            adViewListener.onAdClick();
                        }
                    }

                    @Override
                    public void onSwitch(int position) {

                    }
                });

                // Null when no close button was requested.
                if (closeView != null) {
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-10002, "\u5e7f\u544a\u4fe1\u606f\u8fd4\u56de\u9519\u8bef"));
            }
        }
    }

    /**
     * 加载广告
     */
    public void loadAds() {
        // An empty ad unit id is reported at once, before any background work, so the listener
        // must already be set to hear it.
        if (TextUtils.isEmpty(appId)) {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-100, "appId\u4e3a\u7a7a"));
            }
            return;
        }
        // The task is not stored, so an earlier request is never cancelled and every finished
        // request calls setAdView.
        new AsyncTask<Void, Void, List<BqAdView>>() {
            @Override
            protected List<BqAdView> doInBackground(Void... voids) {
                return XuLiAdManager.getInstance().getAdList(appId);
            }

            @Override
            protected void onPostExecute(List<BqAdView> list) {
                setAdView(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        // Only reports onAdClose; hiding or removing the view is up to the listener.
        if (view == closeView) {  //关闭按钮点击，抛出关闭接口
            if (adViewListener != null) {
                adViewListener.onAdClose();
            }
        }
    }

    /**
     * 设置互动监听
     */
    public void setAdViewListener(OnAdViewListener viewListener) {
        this.adViewListener = viewListener;
    }

    /**
     * 设置IMG容器轮播是否自动播放
     */
    public void setPlay(boolean play) {
        viewPagerHelper.setPlay(play);
    }

    /**
     * 设置IMG容器能否手动滑动
     */
    public void setTouchScroll(boolean touch) {
        viewPager.setSlideAnimation(touch);
    }
}
