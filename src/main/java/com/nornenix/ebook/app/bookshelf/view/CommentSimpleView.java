package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/**
 * A screen with a comment preview (book detail, book-list detail).
 */
public interface CommentSimpleView {
    void showComments(List<CommentItem> comments);

    void onLoadFailed();

    void showEmpty();

    void showBook(Book book);

    String getUserId();
}
