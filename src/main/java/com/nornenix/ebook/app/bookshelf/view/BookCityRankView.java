package com.nornenix.ebook.app.bookshelf.view;

import android.content.Context;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.Book;

import java.util.List;

/**
 * A book-city page fed by HomeRecommendPresenter: the home feed or the rank overview, and banners.
 */
public interface BookCityRankView {
    void showLoading();

    void showBooks(List<Book> books);

    void onLoadFailed();

    void showAds(List<AdItem> items);

    /** Read on the presenter's worker thread for the section titles. */
    Context getActivityContext();
}
