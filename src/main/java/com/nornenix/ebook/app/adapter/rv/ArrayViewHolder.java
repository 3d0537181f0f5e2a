package com.nornenix.ebook.app.adapter.rv;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.adapter.base.BaseViewHolder;

/**
 * A row of a RecyclerArrayAdapter. setData binds the row's item; viewHelper finds and fills the
 * row's views.
 */
public class ArrayViewHolder<M> extends RecyclerView.ViewHolder {
    protected final BaseViewHolder viewHelper;

    public ArrayViewHolder(ViewGroup parent, @LayoutRes int layoutRes) {
        this(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    public ArrayViewHolder(View itemView) {
        super(itemView);
        viewHelper = new BaseViewHolder(itemView.getContext(), itemView);
    }

    public void setData(M data) {
    }
}
