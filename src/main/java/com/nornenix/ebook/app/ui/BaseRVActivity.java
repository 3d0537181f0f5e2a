package com.nornenix.ebook.app.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * A screen around one list: initAdapter joins the list and its adapter. Row clicks go to
 * onItemClick; with refresh, a pull or setRefreshing(true) calls onRefresh; with load more,
 * reaching the end calls onLoadMore.
 */
public abstract class BaseRVActivity<T> extends BaseActivity implements RecyclerArrayAdapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, RecyclerArrayAdapter.OnLoadMoreListener {
    protected EasyRecyclerView mRecyclerView;
    protected RecyclerArrayAdapter<T> mAdapter;

    /** Makes the adapter from its (Context) constructor. */
    protected void initAdapter(EasyRecyclerView recyclerView, Class<? extends RecyclerArrayAdapter<T>> adapterClass,
                               boolean refresh, boolean loadMore) {
        initAdapter(recyclerView, BaseRVFragment.newAdapter(adapterClass, this), refresh, loadMore);
    }

    protected void initAdapter(EasyRecyclerView recyclerView, RecyclerArrayAdapter<T> adapter, boolean refresh, boolean loadMore) {
        mRecyclerView = recyclerView;
        mAdapter = adapter;
        BaseRVFragment.joinList(recyclerView, adapter, this, refresh ? this : null, loadMore ? this : null);
    }

    /** A load failed: the refresh ends and the load-more row offers a retry. */
    protected void loaddingError() {
        mAdapter.pauseMore();
        mRecyclerView.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }
}
