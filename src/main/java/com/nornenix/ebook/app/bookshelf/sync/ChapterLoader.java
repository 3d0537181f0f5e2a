/*
 * Keeps a book's chapter list and bookmarks in the local LitePal tables and passes them to a
 * BookMarkView. Chapters are shown from the local table first. Unless only a local read is asked
 * for, they are then fetched from the server, shown again and written back. Writing back also
 * refreshes the shelf entry and the stored chapter count. All work runs on the calling thread;
 * nothing here starts a background task.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.content.ContentValues;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.BookRepository;
import com.nornenix.ebook.app.bookshelf.view.BookMarkView;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.BookshelfManager;

import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ChapterLoader {
    private BookRepository repository;
    private BookMarkView view;

    public ChapterLoader(BookMarkView view) {
        this.repository = new BookRepository();
        this.view = view;
    }

    /**
     * Replaces the stored chapters of one book, then tells BookshelfManager to refresh it and
     * copies the new chapter count into the collected book's max column. Each step catches its own
     * errors, so a failed delete still lets the save and the refresh run.
     */
    private void saveChapters(String id, List<ChapterBean> items) {
        try {
            // Deleting first keeps a fetched list from being added on top of the old rows.
            DataSupport.deleteAll(ChapterBean.class, "novelId = ?", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DataSupport.saveAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookshelfManager.getInstance().refreshBook(id);

        // The count comes from BookshelfManager after the refresh, and is written to every
        // CollectBook row whose collectId is this book.
        int bookMark = BookshelfManager.getInstance().getChapterCount(id, null);
        try {
            ContentValues values = new ContentValues();
            values.put("max", bookMark);
            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveBookmark(BookMark mark) {
        repository.saveBookMark(mark.getNovelId(), mark.getChapterId(), mark.getReadPage());
    }

    /** Shows the bookmarks of a book, the newest first. */
    public void showStoredBook(String id) {
        view.showBookMarks(DataSupport.where("novelId = ?", id).order("saveTime desc").find(BookMark.class));
    }

    /**
     * Shows stored chapters if there are any. When stdUpdate is false it then requests the chapter
     * list from the server on this thread and always ends with onLoadFinished.
     */
    public void loadChapters(String novelId, boolean stdUpdate) {
        List<ChapterBean> result = null;
        try {
            result = DataSupport.where("novelId = ?", novelId).find(ChapterBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.size() > 0) {
            view.showChapters(result);
        }

        // stdUpdate true means a local read only: no request is made.
        if (stdUpdate) {
            if (view != null) view.onLoadFinished();
        } else {
            try {
                boolean isCollect = BookshelfManager.getInstance().isCollected(novelId);
                String url = ServerUrls.getBookDirUrl(novelId);
                // Whether the book is collected is passed as the first request flag.
                JSONObject jsonObject = HttpHelper.requestJson(url, isCollect, false, true);
                if (jsonObject != null) {
                    List<ChapterBean> chapterBeen = GsonDataHelper.formListToChapterBean(novelId, jsonObject);
                    // An empty or missing server list leaves the stored chapters and the screen as
                    // they are.
                    if (chapterBeen != null && chapterBeen.size() > 0) {
                        view.showChapters(chapterBeen);
                        view.onChaptersUpdated();
                        // Saved after the view is updated, so the screen does not wait on the
                        // database write.
                        saveChapters(novelId, chapterBeen);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (view != null) view.onLoadFinished();
        }
    }
}
