/*
 * The comment list screen's callbacks: a page of comments with their total, one added comment, or
 * a failed load.
 */
package com.nornenix.ebook.app.bookshelf.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/**
 * The comment list screen.
 */
public interface CommentListView {
    Context getContext();

    void showComments(List<CommentItem> comments, int total);

    void addComment(CommentItem comment);

    void onLoadFailed();
}
