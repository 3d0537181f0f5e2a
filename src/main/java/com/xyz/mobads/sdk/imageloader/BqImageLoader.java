package com.xyz.mobads.sdk.imageloader;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nornenix.ebook.app.ad.xuli.XuLiAdManager;
import com.nornenix.ebook.app.app.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;

/**
 * Loads ad and book images through Universal Image Loader (memory and disk cache, keyed by URL).
 */
public class BqImageLoader {
    private static final BqImageLoader instance = new BqImageLoader();

    public interface OnLoadImageListener {
        void onSuccess();
    }

    public static BqImageLoader getInstance() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(AppContext.getInstance()));
        }
        return instance;
    }

    private static DisplayImageOptions options(int defaultRes) {
        return new DisplayImageOptions.Builder().showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes).cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void setImage(String url, ImageView view, int defaultRes) {
        ImageLoader.getInstance().displayImage(url, view, options(defaultRes));
    }

    /** The ad's image for this screen's density, else its default image. */
    public String getAdImageUrl(BqAdView ad) {
        AdManager.DpiLevel dpi = AdManager.getInstance().getScreenDpi();
        String url = dpi == null ? null : dpi == AdManager.DpiLevel.ldpi ? ad.getLimgurl()
                : dpi == AdManager.DpiLevel.mdpi ? ad.getMimgurl() : dpi == AdManager.DpiLevel.hdpi ? ad.getHimgurl()
                : dpi == AdManager.DpiLevel.xhdpi ? ad.getXhimgurl() : ad.getXxhimgurl();
        return TextUtils.isEmpty(url) ? ad.getImgurl() : url;
    }

    /** Loads the ad's image into the caches and returns it, or null; blocks, so not on the main thread. */
    public Bitmap loadImage(BqAdView ad) {
        return ImageLoader.getInstance().loadImageSync(getAdImageUrl(ad), options(0));
    }

    public void loadAdImage(String zoneId, BqAdView ad, ImageView view, String adType, long displayMillis, OnLoadImageListener listener) {
        loadAdImage(zoneId, ad, view, 0, adType, displayMillis, listener);
    }

    /**
     * Shows the ad's image; once it is shown the listener hears it, and a XuLi ("xl") ad's
     * display is reported to XuLi with its display and load time.
     */
    public void loadAdImage(final String zoneId, final BqAdView ad, ImageView view, int defaultRes, final String adType,
                            final long displayMillis, final OnLoadImageListener listener) {
        final long start = SystemClock.uptimeMillis();
        ImageLoader.getInstance().displayImage(getAdImageUrl(ad), view, options(defaultRes), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if ("xl".equals(adType)) {
                    XuLiAdManager.getInstance().saveAdReport(zoneId, ad, true, displayMillis, SystemClock.uptimeMillis() - start);
                }
                if (listener != null) listener.onSuccess();
            }
        });
    }
}
