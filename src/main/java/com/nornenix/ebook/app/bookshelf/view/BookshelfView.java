package com.nornenix.ebook.app.bookshelf.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.CollectBook;

import java.util.List;

/**
 * The bookshelf page. getContext() is the activity that hosts it; showMessage and updateProgress
 * may be called from a background thread.
 */
public interface BookshelfView {
    Context getContext();

    void showProgress(String message);

    void updateProgress(String message);

    void hideProgress();

    void showMessage(String message);

    void showBooks(List<CollectBook> books);

    void setSyncEnabled(boolean enabled);
}
