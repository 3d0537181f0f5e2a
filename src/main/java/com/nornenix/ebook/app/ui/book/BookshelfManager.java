package com.nornenix.ebook.app.ui.book;

import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.utils.PreferenceHelper;

/**
 * The reading and shelf settings store.
 */
public class BookshelfManager {
    private static final BookshelfManager instance = new BookshelfManager();

    public static BookshelfManager getInstance() {
        return instance;
    }

    private PreferenceHelper prefs() {
        return PreferenceHelper.getInstance();
    }

    /** The chosen channel: men's books (true) or women's (false); every man/lady page follows it. */
    public boolean isMaleSelected() {
        return prefs().getBoolean("SP_GENDER_MALE_KEY", true);
    }

    public void setMaleSelected(boolean male) {
        prefs().putBoolean("SP_GENDER_MALE_KEY", male);
    }

    /** The number of books on the shelf. */
    public int getCount() {
        return new CollectRepository().findAllBooks().size();
    }

    /** Shelf layout: 0 list, 2 grid. */
    public int getLayoutMode() {
        return prefs().getInt("SP_SHELF_LAYOUT_KEY", 0);
    }

    public void setLayoutMode(int mode) {
        prefs().putInt("SP_SHELF_LAYOUT_KEY", mode);
    }

    /** Page turning: 0 slide, 1 scroll, 2 curl. */
    public int getPageType() {
        return prefs().getInt("SP_PAGE_TYPE_KEY", 0);
    }

    public void setPageType(int type) {
        prefs().putInt("SP_PAGE_TYPE_KEY", type);
    }

    /** 1 hides the chapter title and page number, 2 turns off the in-chapter ads. */
    public int getReadMode() {
        return prefs().getInt("SP_READ_MODE_KEY", 0);
    }

    public boolean isFullscreenMode() {
        return prefs().getBoolean("SP_FULLSCREEN_KEY", false);
    }

    public void setFullscreenMode(boolean on) {
        prefs().putBoolean("SP_FULLSCREEN_KEY", on);
    }

    /** A tap anywhere turns to the next page. */
    public boolean isFullscreenClickNext() {
        return prefs().getBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", false);
    }

    public void setFullscreenClickNext(boolean on) {
        prefs().putBoolean("SP_FULLSCREEN_CLICK_NEXT_KEY", on);
    }

    /** The volume keys turn pages. */
    public boolean isVolumeFlipPage() {
        return prefs().getBoolean("SP_VOLUME_FLIP_KEY", true);
    }

    public void setVolumeFlipPage(boolean on) {
        prefs().putBoolean("SP_VOLUME_FLIP_KEY", on);
    }

    public boolean isPortrait() {
        return prefs().getBoolean("SP_PORTRAIT_KEY", true);
    }

    public void setPortrait(boolean portrait) {
        prefs().putBoolean("SP_PORTRAIT_KEY", portrait);
    }

    /** Screen-off while reading: 0 system, 1 three, 2 five, 3 ten minutes, 4 always on. */
    public int getScreenCloseMode() {
        return prefs().getInt("SP_SCREEN_CLOSE_KEY", 0);
    }

    public void setScreenCloseMode(int mode) {
        prefs().putInt("SP_SCREEN_CLOSE_KEY", mode);
    }
}
