package com.nornenix.ebook.app.bookshelf.view;

import com.nornenix.ebook.app.bean.Footprint;

import java.util.List;

/**
 * The reading-history screen as its local loader sees it.
 */
public interface ShelfView {
    void showFootprints(List<Footprint> footprints);
}
