/*
 * Passes a FastScrollRecyclerView into EasyRecyclerView's protected constructor, so the wrapped
 * list gets a fast-scroll thumb. It narrows getRecyclerView's return type, so callers can set the
 * thumb's state listener without a cast.
 */
package com.nornenix.ebook.app.widget.easyrv;

import android.content.Context;
import android.util.AttributeSet;

import com.nornenix.ebook.app.widget.fastscroll.FastScrollRecyclerView;

/**
 * The EasyRecyclerView whose list has a fast-scroll thumb.
 */
public class EasyFastScrollRecyclerView extends EasyRecyclerView {

    public EasyFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, new FastScrollRecyclerView(context));
    }

    @Override
    public FastScrollRecyclerView getRecyclerView() {
        return (FastScrollRecyclerView) super.getRecyclerView();
    }
}
