package com.nornenix.ebook.app.callback;

/**
 * Receives a list loaded in the background, or null when it failed.
 */
public interface ListCallback {
    void onResult(Object result);
}
