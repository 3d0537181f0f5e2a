package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;

import java.util.List;

/**
 * A screen fed by ClassifyPresenter: the category list, or a rank's book pages.
 */
public interface BookListView {
    void showClassify(List<Classify> classifies);

    void showBooks(List<Book> books, boolean hasNext);

    /** No answer, or nothing in it. */
    void showEmpty();
}
