/*
 * Static helpers read app strings and colours, query the connectivity and Wi-Fi services, start
 * settings and browser screens, compute MD5 hex digests, draw a view into a bitmap and split a
 * list into pages of three. The network and Wi-Fi methods share two private lookups through the
 * application context, both hash methods share one hex encoder, and no state is kept between
 * calls.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.nornenix.ebook.app.app.AppContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Strings, colours, network state, hashes and small view helpers.
 */
public class ResourceUtils {

    /** A null context falls back to the application. */
    public static String getString(Context context, int resId) {
        return (context != null ? context : AppContext.getInstance()).getString(resId);
    }

    public static String getString(Context context, int resId, Object... args) {
        return (context != null ? context : AppContext.getInstance()).getString(resId, args);
    }

    /** "#rrggbb" of a colour resource, for HTML text. */
    public static String getColorString(int colorRes) {
        int color = AppContext.getInstance().getResources().getColor(colorRes);
        // The mask keeps the low 24 bits, dropping alpha: opaque red 0xffff0000 becomes "#ff0000",
        // and %06x pads small values with zeros.
        return String.format(Locale.US, "#%06x", color & 0xffffff);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected mobile network gives false; the active network must be of the Wi-Fi type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getWifiName(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? null : info.getSSID().replace("\"", "");
    }

    public static String getWifiIpAddress(Context context) {
        WifiInfo info = wifiInfo(context);
        // An address of 0 means none is assigned, so it is answered like missing info.
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        int ip = info.getIpAddress();
        // The first octet sits in the lowest byte, so bytes are read low to high: 0x0100A8C0 gives
        // 192.168.0.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start, such as no app for the url, is logged here and never reaches the caller.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** MD5 (hex) of a text. */
    public static String hash(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /** MD5 (hex) of a file's bytes, or "" when it can't be read. */
    public static String md5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff maps the signed byte to 0..255, so -1 prints "ff"; a 16-byte MD5 gives 32
            // characters.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The view drawn into a bitmap. */
    public static Bitmap captureView(View view) {
        // Sizes are raised to 1 because createBitmap rejects a width or height of 0, as before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The books in pages of three; pageCount is the number of pages. */
    public static <T> List<List<T>> splitIntoPages(List<T> books, int pageCount) {
        List<List<T>> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            // Both bounds are clamped to the size, so 7 books with pageCount 4 give pages of 3, 3,
            // 1 and 0 items; each page is its own copy.
            pages.add(new ArrayList<>(books.subList(Math.min(i * 3, books.size()), Math.min(i * 3 + 3, books.size()))));
        }
        return pages;
    }
}
