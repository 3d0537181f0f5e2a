package com.nornenix.ebook.app.widget.fastscroll;

/**
 * Told when the user starts and stops dragging a list's fast-scroll thumb.
 */
public interface FastScrollStateListener {

    void onFastScrollStart();

    void onFastScrollEnd();
}
