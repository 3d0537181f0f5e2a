package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;

import java.util.List;

/**
 * A screen fed by BookListLoader: pages of books, or of book lists.
 */
public interface BookListView2 {
    void showBooks(List<Book> books, boolean hasNext);

    /** A null list means the loader asked the screen to show that it is loading. */
    void showBookElements(List<BookElement> elements, boolean hasNext);

    void onLoadFailed();
}
