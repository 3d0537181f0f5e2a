package com.nornenix.ebook.app.ad.xuli;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 描述：自定义开屏控件
 */
public class XuLiAdSplashView extends RelativeLayout implements View.OnClickListener {
    private String appId, posId;
    private ImageView imageView;
    private BqProgressbar progressBar;
    private long countdownMillis;
    private AsyncTask<Void, Void, List<BqAdView>> loadTask;
    private OnSplashAdListener splashListener;

    /**
     * Without the progress view there is no skip countdown, and nothing else here calls
     * onAdDismissed. The host must close the splash itself.
     */
    public XuLiAdSplashView(Context context, AdItem slotInfo, long countdownMillis) {
        this(context, slotInfo, countdownMillis, false);
    }

    /**
     * XuLiAdSplashView构造函数
     *
     * @param countdownMillis  广告最小展示时间
     * @param showProgressView 开屏页面展示跳过倒计时视图
     */
    public XuLiAdSplashView(Context context, AdItem slotInfo, long countdownMillis, boolean showProgressView) {
        super(context);
        this.posId = slotInfo.getPosId();
        this.appId = slotInfo.getAppId();
        this.countdownMillis = countdownMillis;
        this.initViews(showProgressView);
    }

    private void initViews(boolean showProgressView) {
        imageView = new ImageView(this.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageParam);
        this.addView(imageView);

        if (showProgressView) {
            progressBar = new BqProgressbar(this.getContext());
            // 0 is a fully transparent colour. The inner circle is grey with alpha AA, 170 of 255.
            progressBar.setOutLineColor(0);//圆环颜色
            progressBar.setInCircleColor(Color.parseColor("#AAC6C6C6"));//背景颜色
            progressBar.setProgressLineWidth(3); //边框宽度
            // This is where onAdDismissed comes from in this class.
            progressBar.setFinishProgressListener(new OnFinishProgressListener() {
                @Override
                public void onFinish() {
                    if (splashListener != null) {
                        splashListener.onAdDismissed();
                    }
                }
            });
            // Shown only once the ad image has loaded.
            progressBar.setVisibility(View.INVISIBLE);
            this.addView(progressBar);
        }
        this.setOnClickListener(this);
    }

    /**
     * 启动倒计时
     */
    private void startCountDown() {
        // This does nothing without the progress view. countdownMillis is read here, so
        // setCountDownTime only takes effect if called before an ad is shown.
        if (progressBar != null) {
            progressBar.setText(getResources().getString(R.string.tips_skip_txt));
            progressBar.setTimeMillis(countdownMillis);
            //开始计时
            progressBar.reStart();
        }
    }

    /**
     * A null adView reports failure -10002. ads is null when a cached ad is shown, which makes the
     * prefetch below fetch a fresh list.
     */
    private void showAd(final BqAdView adView, final List<BqAdView> ads) {
        if (null != adView) {

            this.setTag(adView);

            if (null != splashListener) {
                //加载成功
                splashListener.onSuccess(appId);
            }

            // The countdown starts right after this call in showAd, not in the image callback, so
            // it does not wait for the image to appear.
            BqImageLoader.getInstance().loadAdImage(appId, adView, imageView, posId, countdownMillis, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                    //后台预加载下一次开屏广告
                    FifoTaskScheduler.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<BqAdView> mAdList = new ArrayList<>();
                                // Reuse the list that produced this ad when there is one;
                                // otherwise fetch again on this background thread.
                                if (ads == null || ads.size() == 0) {
                                    mAdList = XuLiAdManager.getInstance().getAdList(appId);
                                } else {
                                    mAdList.addAll(ads);
                                }
                                // An empty list makes nextInt(0) throw, and a null fetch result
                                // throws too. The catch below absorbs both, and nothing is cached.
                                BqAdView tempAdView = mAdList.get(new Random().nextInt(mAdList.size()));
                                // There is only one re-pick, so the same ad can still come back.
                                // With a one-item list it always does.
                                if (adView.getAdid().equals(tempAdView.getAdid())) {//过滤重复广告
                                    tempAdView = mAdList.get(new Random().nextInt(mAdList.size()));
                                }

                                // The ad is cached only when loadImage returns non-null. Deleting
                                // first keeps at most one row under the key. The saved time drives
                                // the expiry check in loadAds.
                                if (BqImageLoader.getInstance().loadImage(tempAdView) != null) {
                                    DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY");
                                    CacheBean cacheBean = new CacheBean();
                                    cacheBean.setUrl("SP_SHOW_OPEN_XULI_ADVIEW_KEY");
                                    cacheBean.setData(tempAdView.getJson());
                                    cacheBean.setTime(System.currentTimeMillis());
                                    cacheBean.save();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            //开始倒计时
            this.startCountDown();
        } else {
            if (null != splashListener) {
                splashListener.onFailure(new ErrorInfo(-10002, "\u5e7f\u544a\u4fe1\u606f\u8fd4\u56de\u9519\u8bef"));
            }
        }
    }

    @Override
    public void onClick(View view) {//用户点击广告区域打开广告落地页
        // Null before an ad is shown, so an early click only reports onAdClick.
        BqAdView adView = (BqAdView) this.getTag();
        if (adView != null) {
            XuLiAdManager.getInstance().openAdLink(this.getContext(), appId, adView);
        }
        if (null != splashListener) {
            //用户点击了广告按钮
            splashListener.onAdClick();
        }
    }

    /**
     * 加载广告
     */
    public void loadAds() {
        if (TextUtils.isEmpty(appId)) {
            if (splashListener != null) {
                splashListener.onFailure(new ErrorInfo(-100, "appId\u4e3a\u7a7a"));
            }
        } else {
            BqAdView bqAdView = null;
            try {
                // This runs on the calling thread. A database or parse error before an ad is
                // parsed leaves bqAdView null and falls through to a network load.
                CacheBean cacheBean = DataSupport.where("url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY").findFirst(CacheBean.class);
                if (cacheBean != null && !TextUtils.isEmpty(cacheBean.getData())) {
                    BqAdView cacheAdView = XuLiAdManager.getInstance().parseAd(new JSONObject(cacheBean.getData()));
                    bqAdView = cacheAdView;
                    if (cacheAdView != null) {
                        // Age is measured in milliseconds, so swlAdInterval is too. With 3600000,
                        // a cache saved more than an hour ago is dropped, its image is removed
                        // from both image caches, and a fresh list is loaded.
                        if (System.currentTimeMillis() - cacheBean.getTime() > AdConfig.getInstance().swlAdInterval) {
                            String imageUrl = BqImageLoader.getInstance().getAdImageUrl(cacheAdView); //获取图片的URL地址
                            ImageLoader.getInstance().getMemoryCache().remove(imageUrl);//从内存缓存中删除
                            ImageLoader.getInstance().getDiskCache().remove(imageUrl); //从磁盘缓存中删除
                            DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY");
                            bqAdView = null;
                        } else {
                            bqAdView = cacheAdView;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bqAdView != null) {
                // A cached ad is shown without waiting for the network. The prefetch after its
                // image loads replaces the cache.
                showAd(bqAdView,null);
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
                        BqAdView adView = null;
                        if (list != null && list.size() > 0) {
                            // Random pick among all returned ads. A null or empty list goes to
                            // showAd(null) and reports failure.
                            adView = list.get(new Random().nextInt(list.size()));
                        }
                        showAd(adView,list);
                    }
                };
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * 设置广告监听，必须在loadAds方法之前调用
     */
    public void setAdViewListener(OnSplashAdListener splashListener) {
        this.splashListener = splashListener;
    }

    /**
     * 修改应用内部的最小展示时间
     */
    public void setCountDownTime(long countdownMillis) {
        // Zero keeps the previous value; any other value, negative included, is taken as is. The
        // value is also passed to loadAdImage.
        if (countdownMillis != 0l) {
            this.countdownMillis = countdownMillis;
        }
    }
}
