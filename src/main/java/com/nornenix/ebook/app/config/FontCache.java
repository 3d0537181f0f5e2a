/*
 * Tracks font downloads in a process-wide map keyed by font URL and reports each state change over
 * EventBus. download registers the font and starts HttpHelper's downloader. Its success and error
 * callbacks look the font up again by the reported URL, update its flags and post an event; on
 * success the finished state is also persisted with LitePal. cancelDownload resets the flags and
 * cancels the request.
 */
package com.nornenix.ebook.app.config;

import android.content.ContentValues;
import android.content.Context;

import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.utils.ParamHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

public class FontCache {
    private static FontCache instance;
    /**
     * The key is the font URL. An entry stays after success or cancel and is removed only on a
     * download error, so containsFont reports true for finished and cancelled fonts.
     */
    public Map<String, ReadFont> fonts = new HashMap<>();


    public static FontCache getInstance() {
        if (instance == null) {
            synchronized (FontCache.class) {
                if (instance == null) {
                    instance = new FontCache();
                }
            }
        }
        return instance;
    }

    public ReadFont getFont(String key) {
        if (fonts.containsKey(key)) {
            return fonts.get(key);
        }
        return null;
    }

    public void download(Context context, final ReadFont readFont) {
        if (readFont != null) {
            readFont.setFinish(false);
            readFont.setStartDownload(true);
            postDownloadEvent(readFont);
            // The entry must be in the map before the downloader starts, because both callbacks
            // find the font only through fonts.get(url).
            fonts.put(readFont.getUrl(), readFont);
            final String key = readFont.getUrl();
            HttpHelper.newDownloader(context)
                    .setUrl(key)
                    .setFileName(readFont.getFontname())
                    .start(new DownloadListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(long cur, long max) {
                        }

                        @Override
                        public void onSuccess(File textFile, String url) {
                            // Updates the map's object, which may differ from the one passed to
                            // download if the same URL was registered again. Every database row
                            // with this fid then gets isFinish true.
                            ReadFont readFont = fonts.get(url);
                            if (readFont != null) {
                                readFont.setFinish(true);
                                readFont.setStartDownload(false);
                                postDownloadEvent(readFont);
                                ContentValues values = new ContentValues();
                                values.put("isFinish",true);
                                DataSupport.updateAll(ReadFont.class,values,"fid = ?",readFont.getFid());
                            }

                        }

                        @Override
                        public void onError(Exception e, String url) {
                            ReadFont readFont = fonts.get(url);
                            if (readFont != null) {
                                readFont.setFinish(false);
                                readFont.setStartDownload(false);
                                postDownloadEvent(readFont);
                            }
                            // Removing the entry lets containsFont return false, so the font can
                            // be downloaded again.
                            fonts.remove(url);

                        }
                    });
        }
    }

    public void postDownloadEvent(ReadFont readFont) {
        // Start, finish, error and cancel all post this same event name; subscribers tell them
        // apart by the font's finish and startDownload flags.
        ParamHolder<ReadFont> holder = new ParamHolder<>();
        holder.setName("cache_download_font_start");
        holder.setValue(readFont);
        EventBus.getDefault().post(holder);
    }

    public void cancelDownload(ReadFont readFont) {
        if (readFont != null) {
            readFont.setFinish(false);
            readFont.setStartDownload(false);
            postDownloadEvent(readFont);
            HttpHelper.cancelRequests(readFont.getUrl());
        }
    }

    public boolean containsFont(String key) {
        return fonts.containsKey(key);
    }
}
