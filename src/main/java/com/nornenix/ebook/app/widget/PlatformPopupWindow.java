/*
 * Builds a popup whose content is a RecyclerView listing the given search platforms, one row per
 * platform showing its getSename text in the platform's one-line list item layout. The constructor
 * fills a RecyclerArrayAdapter with an inline view holder from the list and passes the listener
 * straight to that adapter, so a tap reports the row's position in that list. The window wraps its
 * content, has a white background, and closes on a tap outside it.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.SearchPlatform;

import java.util.List;

/**
 * The drop-down list of search platforms; a tap hands the row's position to the listener.
 */
public class PlatformPopupWindow extends PopupWindow {

    public PlatformPopupWindow(Context context, List<SearchPlatform> platforms,
                               RecyclerArrayAdapter.OnItemClickListener listener) {
        super(context);
        RecyclerArrayAdapter<SearchPlatform> adapter = new RecyclerArrayAdapter<SearchPlatform>(context) {
            @Override
            public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new ArrayViewHolder<SearchPlatform>(parent, android.R.layout.simple_list_item_1) {
                    @Override
                    public void setData(SearchPlatform platform) {
                        viewHelper.setText(android.R.id.text1, platform.getSename());
                    }
                };
            }
        };
        adapter.addAll(platforms);
        // The caller's listener gets the adapter position, which matches the index in the
        // platforms list passed in.
        adapter.setOnItemClickListener(listener);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because on older Android versions a PopupWindow without one
        // ignores outside touches and the back key. Together with the two calls below, this lets a
        // tap outside the window close it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
