package com.nornenix.ebook.app.app;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Puts a home banner's image into its page through the app's image loader.
 */
public class BannerImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        BookImageLoader.displayImage(String.valueOf(path), imageView);
    }
}
