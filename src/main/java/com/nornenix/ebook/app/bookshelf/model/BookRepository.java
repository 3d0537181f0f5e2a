package com.nornenix.ebook.app.bookshelf.model;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.Footprint;

import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;

import org.litepal.crud.DataSupport;

import java.util.List;
import java.util.Map;

/**
 * What the book screens keep: the footprints of the books looked at and bookmarks.
 */
public class BookRepository {

    /**
     * Records the book as a footprint; a book looked at again keeps only its newest one.
     */
    public void saveBook(Book book) {
        DataSupport.deleteAll(Footprint.class, "novelId = ?", book.getId());
        Footprint footprint = new Footprint();
        footprint.setNovelId(book.getId());
        footprint.setName(book.getName());
        footprint.setAuthor(book.getAuthor());
        footprint.setCategory(book.getCName());
        footprint.setContent(book.getDesc());
        footprint.setIcon(book.getImg());
        footprint.save();
    }

    /**
     * Toggles the bookmark of a page: removes it when the page has one, else adds one.
     */
    public void saveBookMark(String novelId, String chapterId, String readPage) {
        String[] page = {"novelId = ? and chapterId = ? and readPage = ?", novelId, chapterId, readPage};
        if (DataSupport.deleteAll(BookMark.class, page) == 0) {
            BookMark mark = new BookMark();
            mark.setNovelId(novelId);
            mark.setChapterId(chapterId);
            mark.setReadPage(readPage);
            mark.setSaveTime(String.valueOf(System.currentTimeMillis()));
            mark.save();
        }
    }

    /** The footprints, the newest first. */
    public List<Footprint> getFootprints() {
        return DataSupport.order("id desc").find(Footprint.class);
    }

    public void clearFootprints() {
        DataSupport.deleteAll(Footprint.class);
    }

    /** Sends a book action (BookAction.aspx); the session cookie tells the server who userId is. */
    public void post(String userId, Map<String, String> params, JsonCallback callback) {
        HttpHelper.newRequester(null, HttpHelper.HttpMethod.post).setUrl(ServerUrls.getBookActionUrl2())
                .setParams(params).execute(callback);
    }
}
