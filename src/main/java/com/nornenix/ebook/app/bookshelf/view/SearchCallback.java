package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;

import java.util.List;

/**
 * The search screen as the search engine sees it. Platforms and suggestions may arrive off the
 * main thread.
 */
public interface SearchCallback {
    void onPlatformsLoaded(List<SearchPlatform> platforms);

    void onSearchResult(String keyword, List<Book> books, boolean hasMore);

    void onSearchFailed();

    void onHistoryLoaded(List<String> history);

    void onSuggestionsLoaded(List<String> keywords);
}
