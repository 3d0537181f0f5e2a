/*
 * Downloads chapter text, cleans it into indented paragraphs and caches it as a text file under
 * the cache path at novelId/1/oid.txt, which isChapterCached and getChapterFilePath also point to.
 * A download goes from a URL through fetchContent into saveChapterContent. That method reads the
 * JSON reply, records the chapter and its previous and next neighbours through saveChapterInfo in
 * both the LitePal table and the BookshelfManager cache, then strips markup and writes the file.
 * saveTextContent writes already-plain text to the same file location.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.net.manager.StoragePaths;

import java.io.File;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookChapterManager {

    private static String getChapterPath(String bookId, String chapterId) {
        return ServerUrls.getBookUrl(bookId, chapterId);
    }

    /**
     * Returns false when the request throws or yields null or empty text; otherwise it returns
     * whatever saveChapterContent returns.
     */
    public static boolean downloadChapter(String novelId, String oid) {
        boolean success = false;
        String content = null;
        try {
            String url = getChapterPath(novelId, oid);
            content = fetchContent(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(content)) {
            success = saveChapterContent(novelId, content, oid);
        }
        return success;
    }

    /**
     * Same flow as downloadChapter, but fetches the given page URL instead of building one from
     * the two ids.
     */
    public static boolean downloadChapterByUrl(String novelId, String oid, String pageUrl) {
        boolean success = false;
        String content = null;
        try {
            content = fetchContent(pageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(content)) {
            success = saveChapterContent(novelId, content, oid);
        }
        return success;
    }

    /**
     * A request exception yields "" (treated as a failed download), and a null reply passes
     * through unchanged. A reply shorter than 10 characters, e.g. "ok", is replaced by the tips
     * string, so it still gets saved.
     */
    private static String fetchContent(String url) {
        String content = "";
        try {
            content = HttpHelper.requestString(url);
        } catch (Exception e) {
            e.printStackTrace();
            return content;
        }
        if (content != null) {
            try {
                if (content.length() < 10) {
                    content = ResourceUtils.getString((Context) null, R.string.tips_book_input_txt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static boolean isChapterCached(String novelId, String oid) {
        try {
            // Source "1" matches the folder that saveChapterContent and saveTextContent write to;
            // a missing or zero-length file, or any exception, counts as not cached.
            String path = getChapterFilePath(novelId, "1", oid);
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            if (file.length() > 0L) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects a "data" object holding content, hasContent (1 means true), cname, pid and nid. If
     * "data" is absent, data.optString throws, the outer catch runs and the raw reply is cleaned
     * and saved instead.
     */
    public static boolean saveChapterContent(String novelId, String json, String oid) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // Falls back to the raw response when it cannot be parsed
        String content = json;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.optJSONObject("data");
            content = data.optString("content");
            try {
                boolean hasContent = data.optInt("hasContent") == 1;
                String name = data.optString("cname");
                String pid = data.optString("pid");
                String nid = data.optString("nid");
                // "-1" marks a missing chapter. Only the current chapter gets the name and
                // hasContent. The previous chapter (pid) gets this chapter as its nid, and the
                // next chapter (nid) gets it as its pid. "-2" tells saveChapterInfo to leave that
                // field unchanged on an existing row.
                if (!"-1".equals(oid)) {
                    saveChapterInfo(true, novelId, oid, name, pid, nid, hasContent);
                }
                if (!"-1".equals(pid)) {
                    saveChapterInfo(false, novelId, pid, "", "-2", oid, hasContent);
                }
                if (!"-1".equals(nid)) {
                    saveChapterInfo(false, novelId, nid, "", oid, "-2", hasContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These are regexes applied in order. The specific break tags must become CRLF before the
        // catch-all "<.+?>" deletes every remaining tag; for example, "a<br/>b<b>c</b>" becomes
        // "a\r\nbc".
        String[] s = {"<br/>", "&nbsp;", "<br>", "<br />", "</br>", "<p>", "<.+?>"};
        String[] r = {"\r\n", "", "\r\n", "\r\n", "\r\n", "\r\n", ""};
        for (int i = 0; i < s.length; i++) {
            content = content.replaceAll(s[i], r[i]);
        }
        StringBuffer buffer = new StringBuffer();
        String[] array =  content.split("\r\n");
        int length = array.length;
        // A line is kept only if it contains Chinese text, and it is indented by eight spaces. The
        // separator is skipped only after the last array element, so a dropped final line can
        // leave a trailing CRLF.
        for (int i = 0; i < length; i++) {
            String str = array[i].trim();
            if (!TextUtils.isEmpty(str) && ChapterPager.containsChinese(str)) {
                str = stripWhitespace(str);
                if (!TextUtils.isEmpty(str)) {
                    buffer.append("        " + str);
                    if (i != length - 1) {
                        buffer.append("\r\n");
                    }
                }
            }
        }
        content = buffer.toString();
        // When no line survives, the tips text is written instead, so the method returns true for
        // any non-empty input unless that string is empty too.
        if (TextUtils.isEmpty(content)) {
            content = ResourceUtils.getString((Context) null, R.string.tips_book_input_txt);
        }
        if (!TextUtils.isEmpty(content)) {
            FileUtils.writeStringToFile(StoragePaths.getCachePath() + "/" + novelId + "/" + "1", oid + ".txt", content);
            return true;
        }
        return false;
    }

    /**
     * The "\\s*" alternative removes every whitespace character, including inner spaces; for
     * example, "第 一 章" becomes "第一章".
     */
    private static String stripWhitespace(String str) {
        return str.replace(" ", "").replace("\u3000\u3000", "").replace("\t", "").replaceAll("\\s*|\t|\r|\n|\r\n", "");
    }

    /**
     * Looks in the in-memory bookshelf first, then in the database. An existing row is patched
     * only with non-empty values that are not "-2", and hasContent is written only when insert is
     * true. A new row stores the values as given, "-2" placeholders included, along with the built
     * URL.
     */
    private static void saveChapterInfo(boolean insert, String novelId, String oid, String name, String pid, String nid, boolean hasContent) {
        ChapterBean chapterBean = BookshelfManager.getInstance().getChapter(novelId, oid);
        if (chapterBean == null) {
            chapterBean = DataSupport.where("novelId = ? and oid = ?", novelId, oid).findFirst(ChapterBean.class);
        }
        if (chapterBean != null) {
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(novelId)) {
                values.put("novelId", novelId);
                chapterBean.setNovelId(novelId);
            }
            if (!TextUtils.isEmpty(oid) && !"-2".equals(oid)) {
                values.put("oid", oid);
                chapterBean.setOid(oid);
            }
            if (!TextUtils.isEmpty(name)) {
                values.put("name", name);
                chapterBean.setName(name);
            }
            if (!TextUtils.isEmpty(pid) && !"-2".equals(pid)) {
                values.put("pid", pid);
                chapterBean.setPid(pid);
            }
            if (!TextUtils.isEmpty(nid) && !"-2".equals(nid)) {
                values.put("nid", nid);
                chapterBean.setNid(nid);
            }
            if (insert) {
                values.put("hasContent", hasContent);
                chapterBean.setHasContent(hasContent);
            }
            // The row is matched by the novelId and oid passed in, not by the chapterBean's
            // possibly updated fields.
            DataSupport.updateAll(ChapterBean.class, values, "novelId = ? and oid = ?", novelId, oid);
        } else {
            chapterBean = new ChapterBean();
            chapterBean.setNovelId(novelId);
            chapterBean.setOid(oid);
            chapterBean.setName(name);
            chapterBean.setUrl(getChapterPath(novelId, oid));
            chapterBean.setPid(pid);
            chapterBean.setNid(nid);
            chapterBean.setHasContent(hasContent);
            chapterBean.save();
        }
        // Runs on both the update and the create path, so the bookshelf cache holds the same
        // fields that were stored.
        BookshelfManager.getInstance().updateChapter(chapterBean);
    }

    public static String getChapterFilePath(String novelId, String source, String oid) {
        return StoragePaths.getCachePath() + "/" + novelId + "/" + source + "/" + oid + ".txt";
    }

    /**
     * Unlike saveChapterContent, this splits on "\n" only, keeps lines without Chinese text and
     * has no tips fallback. An empty result writes no file.
     */
    public static void saveTextContent(String novelId, String oid, String text) {
        String content = text.replaceAll("<.+?>", "");
        StringBuffer buffer = new StringBuffer();
        String[] array = content.split("\n");
        int length = array.length;
        for (int i = 0; i < length; i++) {
            String str = array[i].trim();
            if (!TextUtils.isEmpty(str)) {
                str = stripWhitespace(str);
                if (!TextUtils.isEmpty(str)) {
                    buffer.append("        " + str);
                    if (i != length - 1) {
                        buffer.append("\n");
                    }
                }
            }
        }
        content = buffer.toString();
        if (!TextUtils.isEmpty(content)) {
            FileUtils.writeStringToFile(StoragePaths.getCachePath() + "/" + novelId + "/" + "1", oid + ".txt", content);
        }
    }
}
