package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyz.mobads.sdk.AdManager;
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
 * 开屏广告
 */
public class AdSplashView extends RelativeLayout implements View.OnClickListener {

    private BqProgressbar mBqProgressbar;
    private ImageView mImageView;
    private OnSplashAdListener mSplashAdListener;
    private String mZoneid,mAdType;
    /**
     * Milliseconds passed to the image loader and used as the skip countdown; setCountDownTime
     * replaces it unless given 0.
     */
    private long displayTime;
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;


    /**
     * With no skip view, mBqProgressbar stays null, so the countdown and its dismissal callback
     * never happen.
     */
    public AdSplashView(Context context, AdItem adItem, long displayTime) {
        this(context, adItem, displayTime, false);
    }

    public AdSplashView(Context context, AdItem adItem, long displayTime, boolean isSkipView) {
        super(context);

        this.mAdType = adItem.getAdType();
        this.mZoneid = adItem.getZoneId();
        this.displayTime = displayTime;

        init(isSkipView);
    }

    /**
     * 初始化视图
     */
    private void init(boolean isSkipView) {
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mImageView);

        if (isSkipView) {
            mBqProgressbar = new BqProgressbar(getContext());
            mBqProgressbar.setOutLineColor(Color.TRANSPARENT);
            mBqProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
            mBqProgressbar.setProgressLineWidth(3);
            // When the countdown finishes, the ad is reported as dismissed.
            mBqProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
                @Override
                public void onFinish() {
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdDismissed();
                    }
                }
            });
            // Hidden until the ad image has loaded; onSuccess of the image load makes it visible.
            mBqProgressbar.setVisibility(INVISIBLE);
            addView(mBqProgressbar);
        }

        // The whole splash area is clickable and opens the ad stored in the view tag.
        setOnClickListener(this);
    }

    /**
     * 外部调用
     * 销毁操作，取消正在进行的加载任务
     */
    public void destroy() {
        // Only the pending data fetch is cancelled; the image load and countdown are left running.
        if (mAdViewTask != null) {
            mAdViewTask.cancel(true);
        }
    }

    /**
     * 外部调用，加载广告
     */
    public void loadAd() {
        // An empty zone id fails with -100 before any cache read or network request.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
            return;
        }
        BqAdView dataModel = null;
        CacheBean model = null;
        // Any exception here is logged and the method carries on with whatever dataModel holds, so
        // a bad cache row falls through to a network fetch.
        try {
            // 读取上次预缓存的开屏广告，超过有效期则清除
            model = DataSupport.where("url = ?", "SP_SHOW_OPEN_ADVIEW_KEY").findFirst(CacheBean.class);
            if (model != null){
                if (!TextUtils.isEmpty(model.getData())){
                    JSONObject json = new JSONObject(model.getData());
                    dataModel = AdManager.getInstance().objectToAdBean(json);
                    if (dataModel!=null){

                        // The cached ad expires once its age in milliseconds exceeds
                        // swlAdInterval. For example, saved 1,800,000 ms ago with an interval of
                        // 3,600,000, it is still shown.
                        if (System.currentTimeMillis()-model.getTime()>AdConfig.getInstance().swlAdInterval){
                            String adImageUrl = BqImageLoader.getInstance().getAdImageUrl(dataModel);
                            // The expired image is dropped from both memory and disk cache, and
                            // its row is deleted, so neither is read again.
                            ImageLoader.getInstance().getMemoryCache().remove(adImageUrl);
                            ImageLoader.getInstance().getDiskCache().remove(adImageUrl);
                            DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_ADVIEW_KEY");
                            dataModel = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A valid cached ad is shown with no network call. The null list makes the preload step
        // fetch a fresh list.
        if (dataModel != null){
            showSplashAdView(dataModel,null);
            return;
        }
        // Cancels any earlier fetch so that only the latest result reaches showSplashAdView.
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
                BqAdView bqAdView = null;
                if (bqAdViews != null && bqAdViews.size() > 0) {
                    // Picks one ad at random. A null or empty list leaves bqAdView null and ends
                    // in failure -10002.
                    bqAdView = bqAdViews.get(new Random().nextInt(bqAdViews.size()));
                }

                showSplashAdView(bqAdView,bqAdViews);
            }
        };
        mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 展示开屏
     *
     * @param bqAdView
     */
    private void showSplashAdView(BqAdView bqAdView,List<BqAdView> bqAdViews) {
        if (bqAdView != null) {
            // The tag holds the ad for onClick.
            setTag(bqAdView);
            if (mSplashAdListener != null) {
                // onSuccess fires as soon as ad data exists; onAdShow waits for the image to load.
                mSplashAdListener.onSuccess(mZoneid);
            }
            BqImageLoader.getInstance().loadAdImage(mZoneid, bqAdView, mImageView,mAdType ,displayTime, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (mBqProgressbar != null) {
                        mBqProgressbar.setVisibility(VISIBLE);
                    }
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdShow();
                    }

                    // 预加载下一次展示的开屏广告并缓存
                    FifoTaskScheduler.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reuses the list just fetched, or refetches when the shown ad
                                // came from the cache.
                                List<BqAdView> adList = new ArrayList<>();
                                if (bqAdViews == null || bqAdViews.size() == 0){
                                    adList = AdManager.getInstance().getAdViewData(mZoneid);
                                }else {
                                    adList.addAll(bqAdViews);
                                }
                                // An empty list makes nextInt(0) throw; the catch logs it and
                                // nothing is cached.
                                BqAdView model = adList.get(new Random().nextInt(adList.size()));
                                // A single redraw when the pick matches the ad on screen. The
                                // second pick may still match, and always does with one ad.
                                if (bqAdView.getAdid().equals(model.getAdid())){
                                   model = adList.get(new Random().nextInt(adList.size()));
                                }
                                // A row is saved only when the image loaded. Deleting first keeps
                                // at most one row under this key.
                                if (BqImageLoader.getInstance().loadImage(model) != null){
                                    DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_ADVIEW_KEY");
                                    CacheBean cache = new CacheBean();
                                    cache.setUrl("SP_SHOW_OPEN_ADVIEW_KEY");
                                    cache.setData(model.getJson());
                                    // This timestamp is the one checked against swlAdInterval on
                                    // the next load.
                                    cache.setTime(System.currentTimeMillis());
                                    cache.save();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            // The countdown starts once the image load is requested, not when the image arrives.
            startTimer();
        } else {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    /**
     * 开始倒计时
     */
    private void startTimer() {
        if (mBqProgressbar != null) {
            mBqProgressbar.setText(getResources().getString(R.string.tips_skip_txt));
            mBqProgressbar.setTimeMillis(displayTime);
            mBqProgressbar.reStart();
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is null until an ad is set; the click is still reported to the listener.
        BqAdView tag = (BqAdView) getTag();
        if (tag != null) {
            AdManager.getInstance().goBrowser(getContext(), mZoneid, tag);
        }
        if (mSplashAdListener != null) {
            mSplashAdListener.onAdClick();
        }
    }

    /**
     * 开屏广告监听
     *
     * @param splashAdListener
     */
    public void setAdViewListener(OnSplashAdListener splashAdListener) {
        mSplashAdListener = splashAdListener;
    }

    public void setCountDownTime(long countDownTime) {
        if (countDownTime != 0) {
            this.displayTime = countDownTime;
        }
    }

}
