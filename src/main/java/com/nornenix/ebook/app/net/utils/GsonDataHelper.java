/*
 * Static converters between the app's bean classes and JSON, using the shared Gson from GsonUtil.
 * Most readers either unwrap an RspBase envelope's data or read a bare array. They return null
 * instead of an empty list on empty data, missing data or any parse exception, so callers must
 * check for null. formListToChapterBean instead walks a nested volume-and-chapter structure by
 * hand, merges pid and nid from chapters stored locally through LitePal, and always returns a
 * list.
 */
package com.nornenix.ebook.app.net.utils;

import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.utils.RspBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class GsonDataHelper {
    /**
     * Each book is serialized with Gson and reparsed into a JSONObject. A book that fails is
     * skipped, and a null list gives "[]".
     */
    public static String Bean2Json(List<Book> books) {
        JSONArray jsonArr = new JSONArray();
        Gson gson = GsonUtil.getGson();
        if (books != null) {
            for (Book _object : books) {
                try {
                    JSONObject jsonObj = new JSONObject(gson.toJson(_object));
                    jsonArr.put(jsonObj);
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        }
        return jsonArr.toString();
    }

    /**
     * Expects an envelope whose data is one book. Returns null when data is absent or parsing
     * throws.
     */
    public static Book formBook(JSONObject reponseJson) {
        try {
            Gson gson = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<Book>>() {
            }.getType();
            RspBase<Book> _reponse = gson.fromJson(reponseJson.toString(), t);
            Book book = _reponse.getData();
            if (book != null) {
                return book;
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a bare array. An empty array "[]" yields null, not an empty list.
     */
    public static List<Book> formClassListToBook(JSONArray jsonArray){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<List<Book>>() {
            }.getType();
            List<Book> _tempData = gs.fromJson(jsonArray.toString(), t);
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Same bare-array rule as formClassListToBook, for BookElement items.
     */
    public static List<BookElement> formClassListToBookElement(JSONArray jsonArray){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<List<BookElement>>() {
            }.getType();
            List<BookElement> _tempData = gs.fromJson(jsonArray.toString(), t);
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps the envelope's data as a list. It returns null for a missing or empty list or any
     * exception.
     */
    public static List<Book> formListToBook(JSONObject jsonObject){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<Book>>>() {
            }.getType();
            RspBase<List<Book>> _reponse = gs.fromJson(jsonObject.toString(), t);
            List<Book> _tempData = _reponse.getData();
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Same envelope rule as formListToBook, for Classify items.
     */
    public static List<Classify> formListToClassify(JSONObject jsonObject){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<Classify>>>() {
            }.getType();
            RspBase<List<Classify>> _reponse = gs.fromJson(jsonObject.toString(), t);
            List<Classify> _tempData = _reponse.getData();
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Same envelope rule as formListToBook, for KtPatch items.
     */
    public static List<KtPatch> formListToKtPatch(JSONObject jsonObject){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<KtPatch>>>() {
            }.getType();
            RspBase<List<KtPatch>> _reponse = gs.fromJson(jsonObject.toString(), t);
            List<KtPatch> _tempData = _reponse.getData();
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Same envelope rule as formListToBook, for SearchPlatform items.
     */
    public static List<SearchPlatform> formListToSearchPlatform(JSONObject jsonObject){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<RspBase<List<SearchPlatform>>>() {
            }.getType();
            RspBase<List<SearchPlatform>> _reponse = gs.fromJson(jsonObject.toString(), t);
            List<SearchPlatform> _tempData = _reponse.getData();
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects {"data":{"list":[{"name":..., "list":[{"id","name","hasContent"}]}]}} and flattens
     * it in order. Each named volume produces a header row followed by that volume's chapters. A
     * missing data or list gives an empty list.
     */
    public static List<ChapterBean> formListToChapterBean(String bookId, JSONObject jsonObject){
        // Chapters already stored for this book are indexed by oid so their pid and nid are
        // carried into the rebuilt list. If two stored chapters share an oid, the later one wins.
        List<ChapterBean> localChapters = DataSupport.where("novelId = ?", bookId).find(ChapterBean.class);
        Map<String, ChapterBean> localChaptersMap = new HashMap<>();
        if (localChapters != null) {
            for (ChapterBean localChapter : localChapters) {
                localChaptersMap.put(localChapter.getOid(), localChapter);
            }
        }
        List<ChapterBean> resChapterList = new ArrayList<>();
        final JSONObject dataJson = jsonObject.optJSONObject("data");
        final JSONArray dataArray = dataJson != null ? dataJson.optJSONArray("list") : null;
        if (dataArray != null) {
            for (int i = 0, len = dataArray.length(); i < len; i++) {
                final JSONObject rollObject = dataArray.optJSONObject(i);
                if (rollObject == null) {
                    continue;
                }
                // optString yields "" when the name is missing. Such a volume gets no header row,
                // but its chapters are still added with an empty rollName.
                final String rollName = rollObject.optString("name");
                ChapterBean chapterObject = new ChapterBean();
                if (!TextUtils.isEmpty(rollName)) {
                    chapterObject.setNovelId(bookId);
                    // The header's oid comes from the current time in milliseconds, not from the
                    // server.
                    chapterObject.setOid(String.valueOf(System.currentTimeMillis()));
                    chapterObject.setUrl("ROLLNAME_LAYOUT_KEY");//卷名弄个标示
                    chapterObject.setName(rollName);
                    chapterObject.setRollName(rollName);
                    chapterObject.setPid("");
                    chapterObject.setNid("");
                    chapterObject.setHasContent(false);
                    resChapterList.add(chapterObject);
                }
                final JSONArray chapterArray = rollObject.optJSONArray("list");
                if (chapterArray != null) {
                    for (int j = 0, jlen = chapterArray.length(); j < jlen; j++) {
                        final JSONObject cObject = chapterArray.optJSONObject(j);
                        if (cObject == null) {
                            continue;
                        }
                        String oid = cObject.optString("id");
                        // Chapters the server lists but the database lacks get "" for pid and nid.
                        ChapterBean lChapterBean = localChaptersMap.get(oid);
                        chapterObject = new ChapterBean();
                        chapterObject.setNovelId(bookId);
                        chapterObject.setOid(oid);
                        chapterObject.setUrl(ServerUrls.getBookUrl(bookId, oid));
                        chapterObject.setName(cObject.optString("name"));
                        chapterObject.setRollName(rollName);

                        chapterObject.setPid(lChapterBean != null ? lChapterBean.getPid() : "");
                        chapterObject.setNid(lChapterBean != null ? lChapterBean.getNid() : "");
                        // Only the value 1 counts as having content; a missing field reads as 0,
                        // which gives false.
                        chapterObject.setHasContent(cObject.optInt("hasContent") == 1);
                        resChapterList.add(chapterObject);
                    }
                }
            }
        }
        return resChapterList;
    }

    /**
     * Same bare-array rule as formClassListToBook, for ChapterSource items.
     */
    public static List<ChapterSource> forChapterSource(JSONArray jsonArray){
        try {
            Gson gs = GsonUtil.getGson();
            Type t = new TypeToken<List<ChapterSource>>() {
            }.getType();
            List<ChapterSource> _tempData = gs.fromJson(jsonArray.toString(), t);
            if (_tempData != null && _tempData.size() > 0) {
                return _tempData;
            }

        } catch (Exception _e) {
            _e.printStackTrace();
        }
        return null;
    }



}
