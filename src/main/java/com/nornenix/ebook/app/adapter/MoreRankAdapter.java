/*
 * Lists Rank items through BaseRecyclerAdapter: every view type uses item_more_rank_view, and
 * bindItem fills only the name text view, so each row shows the rank's name and nothing else.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.Rank;

/**
 * The names of the "more ranks" lists, one row each.
 */
public class MoreRankAdapter extends BaseRecyclerAdapter<Rank> {
    public MoreRankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_more_rank_view;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, Rank item) {
        holder.setText(R.id.item_more_rank_name_txt, item.getName());
    }
}
