/*
 * Loads book cover images into ImageViews through BqImageLoader after turning relative names into
 * full URLs. displayImage is the entry point. resolveImageUrl prefixes relative paths using
 * getImageServer, which prefers a stored image-server preference and falls back to
 * ServerUrls.getBaseUrl.
 */
package com.nornenix.ebook.app.app;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

public class BookImageLoader {
    public static String getImageDirectory() {
        return getImageServer() + "/BookFiles/BookImages/";
    }

    /**
     * Anything starting with "http" is kept as the base. A bare name like "cover 1.jpg" becomes
     * server+"/BookFiles/BookImages/cover%201.jpg". Only the text after the last "/" is encoded,
     * so path separators stay intact.
     */
    private static String resolveImageUrl(String url) {
        if (!url.startsWith("http")) {
            if (!url.contains("/")) {
                url = getImageDirectory() + url;
            } else {
                url = getImageServer() + url;
            }
        }
        try {
            // encode only the file name part of the url
            url = url.substring(0, url.lastIndexOf("/") + 1) + Uri.encode(url.substring(url.lastIndexOf("/") + 1, url.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static void displayImage(String url, ImageView view) {
        displayImage(url, view, R.drawable.default_cover);
    }

    public static void displayImage(String url, ImageView view, int defaultId) {
        try {
            // The URL stored as the view's tag skips reloading when the same URL is shown again,
            // and it replaces any other tag. URLs on one listed host bypass resolveImageUrl.
            if (!url.equals(view.getTag())) {
                view.setTag(url);
                if (url.contains("zhuishushenqi.com")) {
                    BqImageLoader.getInstance().setImage(url, view, defaultId);
                } else {
                    BqImageLoader.getInstance().setImage(resolveImageUrl(url), view, defaultId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getImageServer() {
        String server = PreferenceHelper.getInstance().getString("SP_IMAGE_SERVICE_ADDRESS_KEY", "");
        if (TextUtils.isEmpty(server)) {
            server = ServerUrls.getBaseUrl();
        }
        return server;
    }

}
