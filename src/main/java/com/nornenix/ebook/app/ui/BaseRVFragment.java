/*
 * Holds one EasyRecyclerView and its adapter for a fragment. initAdapter stores both in fields and
 * wires them through joinList; BaseRVActivity reuses the static newAdapter and joinList. The
 * refresh and loadMore flags decide whether this fragment receives onRefresh and onLoadMore, which
 * do nothing until overridden.
 */
package com.nornenix.ebook.app.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * A fragment around one list, as BaseRVActivity: initAdapter joins the list and its adapter; row
 * clicks go to onItemClick, refresh to onRefresh, load more to onLoadMore.
 */
public abstract class BaseRVFragment<T> extends BaseFragment implements RecyclerArrayAdapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, RecyclerArrayAdapter.OnLoadMoreListener {
    protected EasyRecyclerView mRecyclerView;
    protected RecyclerArrayAdapter<T> mAdapter;

    /** Makes the adapter from its (Context) constructor. */
    protected void initAdapter(EasyRecyclerView recyclerView, Class<? extends RecyclerArrayAdapter<T>> adapterClass,
                               boolean refresh, boolean loadMore) {
        // getActivity() is the adapter's Context, so call this while the fragment is attached.
        initAdapter(recyclerView, newAdapter(adapterClass, getActivity()), refresh, loadMore);
    }

    protected void initAdapter(EasyRecyclerView recyclerView, RecyclerArrayAdapter<T> adapter, boolean refresh, boolean loadMore) {
        mRecyclerView = recyclerView;
        mAdapter = adapter;
        // Passing null leaves that listener unset, so the list gets no pull-to-refresh or
        // load-more callback.
        joinList(recyclerView, adapter, this, refresh ? this : null, loadMore ? this : null);
    }

    /** A load failed: the refresh ends and the load-more row offers a retry. */
    protected void loaddingError() {
        // Uses both fields, so call it only after initAdapter.
        mAdapter.pauseMore();
        mRecyclerView.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    static <A extends RecyclerArrayAdapter<?>> A newAdapter(Class<A> adapterClass, Context context) {
        try {
            // Only a public constructor taking exactly one Context is found. A missing constructor
            // or one that throws is rethrown as IllegalArgumentException.
            return adapterClass.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(adapterClass + " needs a public (Context) constructor", e);
        }
    }

    static void joinList(EasyRecyclerView recyclerView, RecyclerArrayAdapter<?> adapter, RecyclerArrayAdapter.OnItemClickListener click,
                         SwipeRefreshLayout.OnRefreshListener refresh, RecyclerArrayAdapter.OnLoadMoreListener loadMore) {
        adapter.setOnItemClickListener(click);
        if (loadMore != null) {
            // Load more is enabled only when a listener is given.
            adapter.setMore(loadMore);
        }
        if (refresh != null) {
            recyclerView.setRefreshListener(refresh);
        }
        // The adapter is put on the list only after its listeners are set.
        recyclerView.setAdapter(adapter);
    }
}
