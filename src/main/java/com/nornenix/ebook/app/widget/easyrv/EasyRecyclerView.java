/*
 * The constructor builds a fixed view tree: the given RecyclerView inside a PtrClassicFrameLayout,
 * both filling this frame, plus a hidden ProgressWheel centred on top. showProgress and
 * showRecycler switch between the list and the wheel, and setAdapter ends by showing the list.
 * Subclasses can choose the RecyclerView type through the protected constructor. Touch listeners
 * set on this view go to the list instead.
 */
package com.nornenix.ebook.app.widget.easyrv;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.nornenix.ebook.app.widget.ProgressWheel;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;

/**
 * A list inside a pull-to-refresh layout, with a progress view in front of it. A pull, or
 * setRefreshing(true), runs the refresh listener; setRefreshing(false) ends the refresh. Unless
 * setAutoAddItem(false) is called first, setAdapter adds a divider between the rows; it gives the
 * list a vertical LinearLayoutManager when it has none.
 */
public class EasyRecyclerView extends FrameLayout {
    private final PtrClassicFrameLayout ptrLayout;
    private final RecyclerView recyclerView;
    private final ProgressWheel progressView;
    /**
     * Read only inside setAdapter, so a change affects later setAdapter calls only. Each call made
     * while it is true adds another divider decoration, so calling setAdapter twice draws two
     * dividers.
     */
    private boolean autoAddItem = true;

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, new RecyclerView(context));
    }

    /**
     * The list is added to the refresh layout before that layout is added here. That order puts
     * the list under the pull header, with the progress wheel added last, on top.
     */
    protected EasyRecyclerView(Context context, AttributeSet attrs, RecyclerView recyclerView) {
        super(context, attrs);
        this.recyclerView = recyclerView;
        ptrLayout = new PtrClassicFrameLayout(context);
        ptrLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(ptrLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new ProgressWheel(context);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts hidden, so the list is what shows until showProgress is called.
        progressView.setVisibility(GONE);
    }

    public void setAutoAddItem(boolean autoAddItem) {
        this.autoAddItem = autoAddItem;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // A RecyclerView lays out nothing without a layout manager. A manager set earlier through
        // setLayoutManager is kept.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        if (autoAddItem) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }
        recyclerView.setAdapter(adapter);
        // Hides the progress wheel, so a screen that called showProgress sees its list once an
        // adapter is attached.
        showRecycler();
    }

    /** Lets the list be pulled down; a pull, or setRefreshing(true), calls the listener. */
    public void setRefreshListener(final SwipeRefreshLayout.OnRefreshListener listener) {
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The listener must not be null; it is called each time the refresh layout starts
                // a refresh.
                listener.onRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The list, not the content view passed in, is checked, so a pull only starts when
                // the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // autoRefresh starts the header's refresh, which reaches the listener through the
            // handler set in setRefreshListener.
            ptrLayout.autoRefresh();
        } else {
            // refreshComplete ends the running refresh and collapses the header.
            ptrLayout.refreshComplete();
        }
    }

    public PtrClassicFrameLayout getPtrClassicFrameLayout() {
        return ptrLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the refresh layout's size in the frame while the wheel
        // shows.
        ptrLayout.setVisibility(INVISIBLE);
    }

    public void showRecycler() {
        progressView.setVisibility(GONE);
        ptrLayout.setVisibility(VISIBLE);
    }

    /** Touches land on the list, so its listener goes there. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // The listener is never set on this frame itself, so touches handled by the list reach it.
        recyclerView.setOnTouchListener(listener);
    }
}
