/*
 * A view holder that caches child views by id in a SparseArray, so each id is searched in the item
 * view once, and offers typed getters and chainable setters built on that cache.
 */
package com.nornenix.ebook.app.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private SparseArray<View> views;
    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        views = new SparseArray<>();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T findCachedView(int viewId) {
        // A missing id stores null, which reads back as absent, so the search is repeated on each
        // call.
        T view = (T) views.get(viewId);
        if (view == null) {
            view = (T) itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public <T extends View> T getView(int id) {
        return  findCachedView(id);
    }

    /**
     * Expects the id to exist in the item view as an ImageView.
     */
    public BaseViewHolder setImageResource2(int id, int resourceId) {
        ImageView view = findCachedView(id);
        view.setImageResource(resourceId);
        return this;
    }

    /**
     * A missing id is ignored; returns this so calls can be chained.
     */
    public BaseViewHolder setText(int id, String text) {
        TextView view = findCachedView(id);
        if (view != null) {
            view.setText(text);
        }
        return this;
    }

    public TextView getTextView(int id) {
        // Throws ClassCastException if the view for this id is not a TextView.
        return (TextView) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }
}
