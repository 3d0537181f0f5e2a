/*
 * Fills a FontView with the reading fonts in two steps. First the stored fonts, with a built-in
 * default font in front, are shown at once from the calling thread. Then a background task fetches
 * the font list from the server. It replaces the stored rows while keeping each font's
 * download-finished flag by URL, and shows the new list with the default font in front. If the
 * server gives nothing, the first list stays on screen and the table is not touched.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.bookshelf.view.FontView;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class FontListLoader {
    private FontView fontView;

    public FontListLoader(FontView fontView) {
        this.fontView = fontView;
    }

    /**
     * Local file path for a font: its file name after the last '/' of the URL, put in the app's
     * file directory. "fonts/kai.ttf" becomes fileDir/kai.ttf; a URL without '/' is used whole as
     * the name, since lastIndexOf gives -1.
     */
    private String localFontPath(ReadFont book) {
        int index = book.getUrl().lastIndexOf("/");
        String name = book.getUrl().substring(index + 1, book.getUrl().length());
        File bookPath = new File(StoragePaths.getInstance().getFileDir(), name);
        String localPath = bookPath.getAbsolutePath();
        return localPath;
    }

    /**
     * Built-in entry with fid and sort "0" and a fixed marker as both URL and local path. Max 1
     * and progress 0 give it a progress range that is not zero.
     */
    private ReadFont defaultFont() {
        ReadFont defaultFont = new ReadFont();
        defaultFont.setFid("0");
        defaultFont.setFontname(ResourceUtils.getString(fontView.getContext(), R.string.defult_font_txt));
        defaultFont.setSort("0");
        defaultFont.setSize("");
        defaultFont.setUrl("default_font_url");
        defaultFont.setLocalPath("default_font_url");
        defaultFont.setMax(1);
        defaultFont.setProgress(0);
        return defaultFont;
    }

    public void loadFonts() {
        List<ReadFont> items = null;
        // Read on the calling thread, so the first list is shown before any request is made.
        items = DataSupport.findAll(ReadFont.class);
        if (items == null) {
            items = new ArrayList<>();
        }
        // The default font goes first.
        items.add(0, defaultFont());

        fontView.refreshFontsView(items);

        new AsyncTask<Void, Void, List<ReadFont>>() {
            @Override
            protected void onPostExecute(List<ReadFont> items) {
                super.onPostExecute(items);
                // Offline the list shown first (the stored and default fonts) stays.
                if (!items.isEmpty()) fontView.refreshFontsView(items);
            }

            @Override
            protected List<ReadFont> doInBackground(Void... params) {
                List<ReadFont> items = new ArrayList<>();
                String url = ServerUrls.getFontListUrl();
                JSONObject json = HttpHelper.requestJson(url, true);
                if (json != null) {
                    JSONArray jsonArray = json.optJSONArray("data");
                    if (jsonArray != null) {
                        int length = jsonArray.length();
                        ReadFont item;
                        JSONObject object;
                        for (int i = 0; i < length; i++) {
                            object = jsonArray.optJSONObject(i);
                            item = new ReadFont();
                            // More is true only for the exact string "true".
                            item.setMore("true".equals(object.optString("more")));
                            // The fid is the position in the server list plus one, not a server
                            // id. Saved download flags are matched by font URL, not by fid.
                            item.setFid(String.valueOf(i + 1));
                            item.setFontname(object.optString("fontname"));
                            item.setUrl(object.optString("url"));
                            item.setImg(object.optString("img"));
                            item.setSize(object.optString("size"));
                            item.setSort(object.optString("sort"));
                            // Computed from the URL, so a font keeps the same local file across
                            // refreshes.
                            item.setLocalPath(localFontPath(item));
                            items.add(item);
                        }
                    }
                }

                // If the request or parse gives no fonts, the stored rows stay untouched.
                boolean hasData = items != null && items.size() > 0;
                if (hasData) {
                    try {
                        // keep the download state of fonts already stored
                        Map<String, Boolean> saveMap = new HashMap<>();
                        // Maps each stored URL to its finished flag. With duplicate URLs the later
                        // row wins.
                        List<ReadFont> saveItems = DataSupport.findAll(ReadFont.class);
                        for (ReadFont item : saveItems) {
                            saveMap.put(item.getUrl(), item.isFinish());
                        }

                        // All rows are deleted, so fonts no longer on the server list leave the
                        // table; their flags are only carried over if the same URL comes back.
                        DataSupport.deleteAll(ReadFont.class);

                        for (ReadFont info : items) {
                            if (saveMap.containsKey(info.getUrl())) {
                                Boolean isFinish = saveMap.get(info.getUrl());
                                info.setFinish(isFinish);
                            }
                        }

                        // A font whose URL is new keeps ReadFont's default finished state.
                        DataSupport.saveAll(items);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Added after the save, so the default font is not written to the table and
                    // shows only in the list.
                    items.add(0, defaultFont());
                }
                return items;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
