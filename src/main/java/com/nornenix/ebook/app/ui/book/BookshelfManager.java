package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.utils.PreferenceHelper;

import org.litepal.crud.DataSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reading and shelf settings store.
 */
public class BookshelfManager {
    private static final BookshelfManager instance = new BookshelfManager();

    public static BookshelfManager getInstance() {
        return instance;
    }

    private PreferenceHelper prefs() {
        return PreferenceHelper.getInstance();
    }

    /** The chosen channel: men's books (true) or women's (false); every man/lady page follows it. */
    public boolean isMaleSelected() {
        return prefs().getBoolean("SP_GENDER_MALE_KEY", true);
    }

    public void setMaleSelected(boolean male) {
        prefs().putBoolean("SP_GENDER_MALE_KEY", male);
    }

    /** The number of books on the shelf. */
    public int getCount() {
        return new CollectRepository().findAllBooks().size();
    }

    /** Shelf layout: 0 list, 2 grid. */
    public int getLayoutMode() {
        return prefs().getInt("SP_SHELF_LAYOUT_KEY", 0);
    }

    public void setLayoutMode(int mode) {
        prefs().putInt("SP_SHELF_LAYOUT_KEY", mode);
    }

    /** Page turning: 0 slide, 1 scroll, 2 curl. */
    public int getPageType() {
        return prefs().getInt("SP_PAGE_TYPE_KEY", 0);
    }

    public void setPageType(int type) {
        prefs().putInt("SP_PAGE_TYPE_KEY", type);
    }

    /** The page type under the name the page list reads it by. */
    public int getReadMode() {
        return getPageType();
    }

    public boolean isFullscreenMode() {
        return prefs().getBoolean("SP_FULLSCREEN_KEY", false);
    }

    public void setFullscreenMode(boolean on) {
        prefs().putBoolean("SP_FULLSCREEN_KEY", on);
    }

    /** A tap anywhere turns to the next page. */
    public boolean isFullscreenClickNext() {
        return prefs().getBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", false);
    }

    public void setFullscreenClickNext(boolean on) {
        prefs().putBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", on);
    }

    /** The volume keys turn pages. */
    public boolean isVolumeFlipPage() {
        return prefs().getBoolean("SP_VOLUME_FLIP_KEY", true);
    }

    public void setVolumeFlipPage(boolean on) {
        prefs().putBoolean("SP_VOLUME_FLIP_KEY", on);
    }

    public boolean isPortrait() {
        return prefs().getBoolean("SP_PORTRAIT_KEY", true);
    }

    public void setPortrait(boolean portrait) {
        prefs().putBoolean("SP_PORTRAIT_KEY", portrait);
    }

    /** Screen-off while reading: 0 system, 1 three, 2 five, 3 ten minutes, 4 always on. */
    public int getScreenCloseMode() {
        return prefs().getInt("SP_SCREEN_CLOSE_KEY", 0);
    }

    public void setScreenCloseMode(int mode) {
        prefs().putInt("SP_SCREEN_CLOSE_KEY", mode);
    }

    // The reader: chapters, records, bookmarks and its own settings.

    /** Chapter rows of the books being read, keyed "novelId=oid"; the table stays the source. */
    private final Map<String, ChapterBean> chapters = new HashMap<>();

    public synchronized ChapterBean getChapter(String novelId, String oid) {
        ChapterBean bean = chapters.get(novelId + "=" + oid);
        if (bean == null && !TextUtils.isEmpty(oid)) {
            bean = DataSupport.where("novelId = ? and oid = ?", novelId, oid).findFirst(ChapterBean.class);
            if (bean != null) {
                chapters.put(novelId + "=" + oid, bean);
            }
        }
        return bean;
    }

    public synchronized void updateChapter(ChapterBean bean) {
        chapters.put(bean.getNovelId() + "=" + bean.getOid(), bean);
    }

    /** The chapters a local file was split into (null when it was not split now). */
    public void setChapterList(String bookId, List<ChapterBean> list) {
        if (list != null) {
            for (ChapterBean bean : list) {
                updateChapter(bean);
            }
        }
    }

    public String getChapterName(String novelId, String oid) {
        ChapterBean bean = getChapter(novelId, oid);
        return bean == null ? "" : bean.getName();
    }

    /** Drops the remembered rows of a book, after its catalogue was stored again. */
    public synchronized void refreshBook(String bookId) {
        chapters.keySet().removeIf(key -> key.startsWith(bookId + "="));
    }

    /** Forgets a book that leaves the shelf (logout): its remembered chapter rows. */
    public void removeCollect(String collectId) {
        refreshBook(collectId);
    }

    public synchronized void release() {
        chapters.clear();
    }

    public boolean hasCatalog(String bookId) {
        return DataSupport.where("novelId = ?", bookId).findFirst(ChapterBean.class) != null;
    }

    /** The chapters of a book's catalogue, volume rows left out; a volume name keeps that volume's. */
    public int getChapterCount(String bookId, String volume) {
        int count = 0;
        for (ChapterBean bean : DataSupport.where("novelId = ?", bookId).find(ChapterBean.class)) {
            if (!bean.isGroup() && (volume == null || volume.equals(bean.getRollName()))) {
                count++;
            }
        }
        return count;
    }

    public boolean isCollected(String bookId) {
        return new CollectRepository().findCollectBook(bookId) != null;
    }

    /** An id that names no chapter: none known yet (empty, "-2") or none there ("-1"). */
    public boolean isInvalidChapterId(String id) {
        return TextUtils.isEmpty(id) || "-1".equals(id) || "-2".equals(id);
    }

    /**
     * True while the chapter's text is not on disk, so it must be downloaded first; with
     * checkContent also when the server said that the chapter has no text.
     */
    public boolean isChapterReady(ChapterBean bean, boolean checkContent) {
        return bean == null || !BookChapterManager.isChapterCached(bean.getNovelId(), bean.getOid())
                || checkContent && !bean.isHasContent();
    }

    /** The shelf's progress in a book: the chapter and page last read. */
    public void saveReadRecord(String bookId, String chapterId, String chapterName, int page) {
        ContentValues values = new ContentValues();
        values.put("readChapterId", chapterId);
        values.put("readChapterName", chapterName);
        values.put("readPage", page);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookId);
    }

    /** A record from the cloud shelf; readChapterId is the chapter it names. */
    public void saveReadRecord(String bookId, String chapterId, String chapterName, int page, String readChapterId) {
        saveReadRecord(bookId, readChapterId, chapterName, page);
    }

    /** Adds a bookmark for the page, or takes away the one it has. */
    public void addBookmark(Context context, String bookId, String chapterId, String chapterName, String text, int page) {
        String[] where = {"novelId = ? and chapterId = ? and readPage = ?", bookId, chapterId, String.valueOf(page)};
        if (DataSupport.deleteAll(BookMark.class, where) == 0) {
            BookMark mark = new BookMark();
            mark.setNovelId(bookId);
            mark.setChapterId(chapterId);
            mark.setReadPage(String.valueOf(page));
            mark.setName(chapterName);
            mark.setContent(text);
            mark.setSaveTime(String.valueOf(System.currentTimeMillis()));
            mark.save();
        }
    }

    public boolean isBookmarked(String bookId, String chapterId, int page) {
        return DataSupport.where("novelId = ? and chapterId = ? and readPage = ?", bookId, chapterId, String.valueOf(page))
                .findFirst(BookMark.class) != null;
    }

    /** Whether the chapter was reported broken before; it counts as reported from now on. */
    public boolean isReported(String bookId, String chapterId) {
        String key = "SP_REPORTED_" + bookId + "_" + chapterId;
        boolean reported = prefs().getBoolean(key, false);
        prefs().putBoolean(key, true);
        return reported;
    }

    /** Counts the starts of reading aloud. */
    public void recordVoiceUse() {
        prefs().putInt("SP_VOICE_USE_KEY", prefs().getInt("SP_VOICE_USE_KEY", 0) + 1);
    }

    /** Auto-read: 0 the page is uncovered line by line, 1 pages slide, 2 pages scroll. */
    public int getAutoReadType() {
        return prefs().getInt("SP_AUTO_READ_TYPE_KEY", 0);
    }

    public void setAutoReadType(int type) {
        prefs().putInt("SP_AUTO_READ_TYPE_KEY", type);
    }

    /** The page colour, "#RRGGBB"; "#000000" stands for the paper colour. */
    public String getBgColor() {
        return prefs().getString("SP_BG_COLOR_KEY", "#000000");
    }

    public void setBgColor(String color) {
        prefs().putString("SP_BG_COLOR_KEY", color);
    }

    /** The file of the reading font; none gives the default typeface. */
    public String getFont() {
        return prefs().getString("SP_READ_FONT_PATH_KEY", "");
    }

    public void setFont(String path) {
        prefs().putString("SP_READ_FONT_PATH_KEY", path);
    }

    /** The text size of the pages, in sp. */
    public int getFontSize() {
        return prefs().getInt("SP_FONT_SIZE_KEY", 18);
    }

    public void setFontSize(int size) {
        prefs().putInt("SP_FONT_SIZE_KEY", size);
    }

    /** The space between lines, in dp. */
    public int getLineSpacing() {
        return prefs().getInt("SP_LINE_SPACING_KEY", 8);
    }

    public void setLineSpacing(int spacing) {
        prefs().putInt("SP_LINE_SPACING_KEY", spacing);
    }
}
