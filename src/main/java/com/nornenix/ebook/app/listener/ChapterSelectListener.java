package com.nornenix.ebook.app.listener;

/**
 * A chapter picked in the catalogue, or a page picked through a bookmark.
 */
public interface ChapterSelectListener {
    void onChapterSelected(String chapterId);

    /** page is 1-based. */
    void onChapterPageSelected(String chapterId, int page);
}
