/*
 * Shows the first ad of a slot as one full-size, center-cropped image that opens the ad link when
 * tapped. loadAds fetches the slot's ad list on a background thread and cancels any earlier
 * request. setAdView then stores the first ad as this view's tag so onClick can find it. The
 * listener gets onSuccess as soon as an ad is chosen, and onAdShow only after the image has
 * loaded.
 */
package com.nornenix.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;

import java.util.List;

/**
 * 描述：自定义插屏控件
 */
public class XuLiAdInsertScreenView extends RelativeLayout implements View.OnClickListener {
    private String appId, posId;
    private ImageView imageView;
    private long timeMillis;
    private OnSplashAdListener splashListener;
    private AsyncTask<Void, Void, List<BqAdView>> loadTask;

    public XuLiAdInsertScreenView(Context context, AdItem slotInfo, long timeMillis) {
        super(context);
        // posId comes from the slot's ad type and, together with timeMillis, is passed to
        // BqImageLoader when the image is loaded.
        this.posId = slotInfo.getAdType();
        this.appId = slotInfo.getAdUnitId();
        this.timeMillis = timeMillis;
        this.initViews();
    }

    private void initViews() {
        imageView = new ImageView(this.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageParam);
        this.addView(imageView);

        // The whole view is the click target, so a tap anywhere on the image reaches onClick.
        this.setOnClickListener(this);
    }

    private void setAdView(List<BqAdView> list) {
        if (null != list && list.size() > 0) {
            // Only the first entry is shown; any further ads in the list are ignored.
            BqAdView adView = list.get(0);
            // The chosen ad is kept as the view tag, which is where onClick reads it back.
            this.setTag(adView);

            if (null != splashListener) {
                splashListener.onSuccess(appId);
            }
            BqImageLoader.getInstance().loadAdImage(appId, adView, imageView, posId, timeMillis, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                }
            });
        } else {
            if (null != splashListener) {
                splashListener.onFailure(new ErrorInfo(-10002, "\u5e7f\u544a\u4fe1\u606f\u8fd4\u56de\u9519\u8bef"));
            }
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
            // Cancelling the earlier task stops its onPostExecute from running, so an older result
            // cannot overwrite a newer one.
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
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View view) {//用户点击广告区域打开广告落地页
        // Before any ad has loaded the tag is null, so no link opens, but onAdClick is still
        // reported.
        BqAdView adView = (BqAdView) this.getTag();
        if (adView != null) {
            XuLiAdManager.getInstance().openAdLink(this.getContext(), appId, adView);
        }
        if (null != splashListener) {
            splashListener.onAdClick();
        }
    }

    /**
     * 设置广告监听，必须在loadAds方法之前调用
     */
    public void setAdViewListener(OnSplashAdListener splashListener) {
        this.splashListener = splashListener;
    }
}
