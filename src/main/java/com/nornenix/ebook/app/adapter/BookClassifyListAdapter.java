package com.nornenix.ebook.app.adapter;

import android.content.Context;

/**
 * The books of a rank page: the same rows as a category's book pages.
 */
public class BookClassifyListAdapter extends BookCategoryAdapter {
    public BookClassifyListAdapter(Context context) {
        super(context);
    }
}
