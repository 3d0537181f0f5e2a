package com.nornenix.ebook.app.ui;

/**
 * A fragment around a list with a fast-scroll thumb (an EasyFastScrollRecyclerView), joined by
 * initAdapter as in BaseRVFragment.
 */
public abstract class BaseFastScrollRVFragment<T> extends BaseRVFragment<T> {
}
