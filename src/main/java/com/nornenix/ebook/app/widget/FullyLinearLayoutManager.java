package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list that measures all its children, for lists inside a scroll view: with its
 * auto-measure (on by default) a wrap_content RecyclerView that gets no height limit lays out every
 * row and takes their full height.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
