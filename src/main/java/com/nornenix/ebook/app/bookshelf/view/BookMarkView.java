package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;

import java.util.List;

/**
 * A screen that ChapterLoader fills: the catalogue of a book, or its bookmarks. The calls may
 * come from a background thread.
 */
public interface BookMarkView {
    void showChapters(List<ChapterBean> chapters);

    void showBookMarks(List<BookMark> bookMarks);

    void hideLoading();

    /** The catalogue has been loaded, from the table or the server. */
    default void onLoadFinished() {
    }

    /** The server's catalogue replaced the stored one. */
    default void onChaptersUpdated() {
    }

    default void showEmpty() {
    }
}
