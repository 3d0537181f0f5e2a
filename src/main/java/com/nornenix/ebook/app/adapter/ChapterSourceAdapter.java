/*
 * Shows ChapterSource items in a RecyclerArrayAdapter list, with one item_chapter_source row each.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.ChapterSource;

/**
 * The sources of a chapter: the site's name and the page's address.
 */
public class ChapterSourceAdapter extends RecyclerArrayAdapter<ChapterSource> {

    public ChapterSourceAdapter(Context context) {
        super(context);
    }

    /**
     * Each new row gets an ArrayViewHolder whose setData writes the source's web name and url into
     * the row's two text views; the base adapter calls it on every bind.
     */
    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<ChapterSource>(parent, R.layout.item_chapter_source) {
            @Override
            public void setData(ChapterSource item) {
                viewHelper.setText(R.id.item_chapter_source_name_txt, item.getWebName());
                viewHelper.setText(R.id.item_chapter_source_url_txt, item.getUrl());
            }
        };
    }
}
