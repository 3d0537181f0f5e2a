package com.nornenix.ebook.app.bookshelf.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.ReadFont;

import java.util.List;

/**
 * The font screen as the font list loader sees it: the list is shown on the main thread.
 */
public interface FontView {
    Context getContext();

    void refreshFontsView(List<ReadFont> fonts);
}
