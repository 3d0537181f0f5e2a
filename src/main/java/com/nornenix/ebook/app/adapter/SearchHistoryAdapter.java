/*
 * Shows keyword strings in the platform's simple_list_item_1 layout, writing each into its text1
 * view; clicks and positions come from RecyclerArrayAdapter.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;

/**
 * The search history: one keyword a row.
 */
public class SearchHistoryAdapter extends RecyclerArrayAdapter<String> {

    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<String>(parent, android.R.layout.simple_list_item_1) {
            @Override
            public void setData(String keyword) {
                viewHelper.setText(android.R.id.text1, keyword);
            }
        };
    }
}
