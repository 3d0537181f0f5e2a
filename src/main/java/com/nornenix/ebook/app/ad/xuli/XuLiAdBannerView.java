/*
 * Shows a slot's ads in a pager inside this RelativeLayout, with an optional close button at the
 * top right. loadAds fetches the ad list for the slot's ad unit id on a background thread.
 * onPostExecute then hands the list to setAdView on the UI thread, which notifies the listener and
 * fills the pager through BqViewPagerHelper. A tap on an ad opens its link through XuLiAdManager
 * and reports onAdClick, while the close button only reports onAdClose. Auto-play and manual
 * swiping both start off.
 */
package com.nornenix.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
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
 * 描述：自定义banner轮播控件
 */
public class XuLiAdBannerView extends RelativeLayout implements View.OnClickListener {
    private String appId;
    private AdItem slotInfo;
    private BqViewPagerHelper viewPagerHelper;
    /**
     * Holds the latest request so a new loadAds call can cancel it. A cancelled AsyncTask skips
     * onPostExecute, so only the newest result reaches setAdView.
     */
    private AsyncTask<Void, Void, List<BqAdView>> loadTask;
    private BqNoScrollViewPager viewPager;
    private boolean showCloseButton;   //是否需要展示关闭按钮
    private long timeMillis;
    private BqCloseView closeView;     //广告关闭按钮
    private OnAdViewListener adViewListener;

    /**
     * Fields are assigned before initViews because initViews reads showCloseButton to decide
     * whether to build the close button.
     */
    public XuLiAdBannerView(Context context, AdItem slotInfo, long timeMillis, boolean showCloseButton) {
        super(context);
        this.slotInfo = slotInfo;
        this.appId = slotInfo.getAdUnitId();
        this.timeMillis = timeMillis;
        this.showCloseButton = showCloseButton;
        this.initViews();
    }

    /**
     * In this form slotInfo, appId and timeMillis keep their defaults and showCloseButton is
     * false. So no close button is built, and loadAds reports error -100 because appId is null.
     */
    public XuLiAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    private void initViews() {
        RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        viewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        try {
            viewPager = new BqNoScrollViewPager(this.getContext(), AdSizeManger.MATCH_PARENT);
            this.addView(viewPager, viewParam);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The close button is added after the pager so it draws above it at the right edge. It
        // stays invisible until setAdView has ads to show.
        if (this.showCloseButton) {
            try {
                RelativeLayout.LayoutParams closeParma = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                closeParma.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // 22 dp is converted to whole pixels and passed to BqCloseView.
                int model = com.nornenix.ebook.app.utils.DisplayUtils.dpToPxRounded(22.0F);
                closeView = new BqCloseView(this.getContext(), model);
                closeView.setVisibility(View.INVISIBLE);
                this.addView(closeView, closeParma);
                closeView.setOnClickListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Must be created here, before setPlay on the next line, which delegates to it.
        viewPagerHelper = new BqViewPagerHelper();
        this.setPlay(false);//设置banner是否自动播放
        this.setTouchScroll(false);//设置banner能否手动滑动
    }

    /**
     * Runs on the UI thread from onPostExecute. A null or empty list (a failed request gives an
     * empty one) reports failure -10002.
     */
    private void setAdView(List<BqAdView> list) {
        if (null != list && list.size() > 0) {
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }
            if (list.size() > 0) {
                //对ViewPager初始化
                viewPagerHelper.init(viewPager, this.getContext(), slotInfo, timeMillis, list, adViewListener, new OnItemSlideOnclickListenner() {
                    // Opens the link for the clicked ad through XuLiAdManager, then reports
                    // onAdClick.
                    @Override
                    public void onClick(BqAdView bqAdView) {
                        XuLiAdManager.getInstance().openAdLink(XuLiAdBannerView.this.getContext(), appId, bqAdView);
                        if (adViewListener != null) {
                            adViewListener.onAdClick();
                        }
                    }

                    // Slide switches are ignored.
                    @Override
                    public void onSwitch(int position) {

                    }
                });

                // Null when showCloseButton was false; otherwise the button is revealed only once
                // ads exist.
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
        // With no ad unit id the failure is reported synchronously, so a listener set after this
        // call never receives it.
        if (TextUtils.isEmpty(appId)) {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-100, "appId\u4e3a\u7a7a"));
            }
        } else {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                @Override
                protected List<BqAdView> doInBackground(Void... voids) {
                    return XuLiAdManager.getInstance().getAdList(appId);
                }

                @Override
                protected void onPostExecute(List<BqAdView> list) {
                    super.onPostExecute(list);
                    setAdView(list);
                }
            };
            // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead
            // of queuing on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered with this listener. The view does not hide or remove
        // itself; that is left to whoever handles onAdClose.
        if (view == closeView) {  //关闭按钮点击，抛出关闭接口
            if (adViewListener != null) {
                adViewListener.onAdClose();
            }
        }
    }

    /**
     * 设置互动监听，必须在loadAds方法之前调用
     */
    public void setAdViewListener(OnAdViewListener viewListener) {
        this.adViewListener = viewListener;
    }

    /**
     * 设置banner是否自动播放
     */
    public void setPlay(boolean play) {
        // Delegates to the pager helper, which initViews creates before the first call.
        viewPagerHelper.setPlay(play);
    }

    /**
     * 设置banner能否手动滑动
     */
    public void setTouchScroll(boolean touch) {
        // Passes the flag to the pager's setSlideAnimation; initViews sets it to false.
        viewPager.setSlideAnimation(touch);
    }
}
