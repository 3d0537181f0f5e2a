/*
 * Lays out adapter positions as headers, then items, then at most one load-more row, then footers,
 * and gives each position a view type. Items take itemViewType, headers and footers take a code
 * counted down from their base, and the more row has its own code. onCreateViewHolder and
 * onBindViewHolder decode those codes back to the header, footer or item, and the item listeners
 * subtract the header count at click time. Every mutator calls notifyDataSetChanged, so each
 * change rebinds the whole list, and moreState is moved by the mutators, by bindMoreRow and by the
 * post it schedules.
 */
package com.nornenix.ebook.app.adapter.rv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over an item list, with header and footer views and an optional load-more row.
 * Positions given to the listeners and to getItem count items only, headers left out. The
 * mutators refresh the list themselves.
 * <p>
 * Load more: once setMore is called, a row follows the items; when it comes into view the
 * listener loads the next page. New items make it ready again, an empty page or stopMore ends it
 * ("no more"), pauseMore shows "failed" and a tap on it retries; clear starts over.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    public interface RecyclerItemListener extends OnItemClickListener, OnItemLongClickListener {
    }

    /** A header or footer: its view, made once, and bound each time it is shown. */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View view);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Header i gets -1000 - i and footer j gets -2000 - j, so fewer than 1000 headers or footers
     * fit before the codes overlap. itemViewType must not return a value from -3000 to -1000.
     */
    private static final int TYPE_HEADER = -1000, TYPE_FOOTER = -2000, TYPE_MORE = -3000;
    /**
     * READY lets the more row start a load, LOADING waits for the next page, FAILED waits for a
     * tap, and NONE shows the end.
     */
    private static final int MORE_READY = 0, MORE_LOADING = 1, MORE_FAILED = 2, MORE_NONE = 3;

    protected Context context;
    private final List<T> items = new ArrayList<>();
    private final List<ItemView> headers = new ArrayList<>();
    private final List<ItemView> footers = new ArrayList<>();
    /**
     * Keyed by view id; a second listener for the same id replaces the first.
     */
    private final SparseArray<BaseRecyclerAdapter.OnItemChildClickListener> childClickListeners = new SparseArray<>();
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLoadMoreListener moreListener;
    private int moreState = MORE_READY;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    /** The view type of the item at this position; 0 unless a subclass tells them apart. */
    protected int itemViewType(int position) {
        return 0;
    }

    /** The item at this position, or null outside the list. */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * A copy, so changing it does not change the adapter.
     */
    public List<T> getAllData() {
        return new ArrayList<>(items);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void add(T item) {
        items.add(item);
        onItemsAdded(1);
    }

    /**
     * A null or empty page counts as zero items; if a load was running, this ends it with no more.
     */
    public void addAll(List<T> data) {
        if (data != null) {
            items.addAll(data);
        }
        onItemsAdded(data == null ? 0 : data.size());
    }

    /** Inserts the item at index (0 = the top). */
    public void addTop(int index, T item) {
        // index must be 0 to getCount(), as ArrayList.add requires.
        items.add(index, item);
        onItemsAdded(1);
    }

    public void remove(T item) {
        // Removes the first equal item only. An item not in the list changes nothing but still
        // refreshes.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        // Back to READY, but with no items there is no more row, so the next load waits until
        // items are added again.
        moreState = MORE_READY;
        notifyDataSetChanged();
    }

    /**
     * Only a running load is settled. For example, 20 new items after a load make it READY, so the
     * row's next bind asks for another page, while 0 new items make it NONE. Outside a load the
     * state is kept.
     */
    private void onItemsAdded(int count) {
        if (moreState == MORE_LOADING) {
            moreState = count > 0 ? MORE_READY : MORE_NONE;
        }
        notifyDataSetChanged();
    }

    public void addHeader(ItemView header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void addFooter(ItemView footer) {
        footers.add(footer);
        notifyDataSetChanged();
    }

    public void setMore(OnLoadMoreListener listener) {
        moreListener = listener;
        notifyDataSetChanged();
    }

    public void stopMore() {
        setMoreState(MORE_NONE);
    }

    public void pauseMore() {
        setMoreState(MORE_FAILED);
    }

    private void setMoreState(int state) {
        moreState = state;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** Clicks on the view with this id inside a row call the listener with (row, view, position). */
    public void setOnInViewClickListener(int viewId, BaseRecyclerAdapter.OnItemChildClickListener listener) {
        childClickListeners.put(viewId, listener);
        notifyDataSetChanged();
    }

    private boolean hasMoreRow() {
        // There is no row, and so no automatic load, while the list is empty: the caller must add
        // the first page.
        return moreListener != null && !items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + (hasMoreRow() ? 1 : 0) + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 headers, 3 items, the more row and 1 footer: positions 0 and 1 give -1000
        // and -1001, positions 2 to 4 give items 0 to 2, position 5 gives the more row, and
        // position 6 leaves index 1, decremented to 0, giving -2000.
        int index = position - headers.size();
        if (index < 0) {
            return TYPE_HEADER - position;
        }
        if (index < items.size()) {
            return itemViewType(index);
        }
        index -= items.size();
        // index is decremented only when the more row exists, because && stops before the
        // decrement otherwise.
        if (hasMoreRow() && index-- == 0) {
            return TYPE_MORE;
        }
        return TYPE_FOOTER - index;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            TextView moreView = new TextView(parent.getContext());
            moreView.setGravity(Gravity.CENTER);
            // 12 dp in pixels, e.g. 24 at density 2.
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            moreView.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(moreView) {
            };
        }
        // The range from -1000 down to just above -3000 holds headers and footers. Codes above
        // -2000 are headers, e.g. -1001 is headers.get(1) and -2002 is footers.get(2).
        if (viewType <= TYPE_HEADER && viewType > TYPE_MORE) {
            ItemView itemView = viewType > TYPE_FOOTER ? headers.get(TYPE_HEADER - viewType) : footers.get(TYPE_FOOTER - viewType);
            return new RecyclerView.ViewHolder(itemView.onCreateView(parent)) {
            };
        }
        final ArrayViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and adjusted for headers. NO_POSITION is
                // returned while the row is being removed, or after a data change before the next
                // layout, and is ignored.
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(holder.getAdapterPosition() - headers.size());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when there is no listener, so the long press is not consumed.
                return itemLongClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                        && itemLongClickListener.onItemLongClick(holder.getAdapterPosition() - headers.size());
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == TYPE_MORE) {
            bindMoreRow((TextView) holder.itemView);
        } else if (viewType <= TYPE_HEADER && viewType > TYPE_FOOTER) {
            headers.get(TYPE_HEADER - viewType).onBindView(holder.itemView);
        } else if (viewType <= TYPE_FOOTER && viewType > TYPE_MORE) {
            footers.get(TYPE_FOOTER - viewType).onBindView(holder.itemView);
        } else {
            ((ArrayViewHolder<T>) holder).setData(getItem(position - headers.size()));
            // Child listeners are set again on every bind, so ids registered after a row was
            // created still apply. Ids whose view is missing from this row are skipped.
            for (int i = 0; i < childClickListeners.size(); i++) {
                final BaseRecyclerAdapter.OnItemChildClickListener listener = childClickListeners.valueAt(i);
                View child = holder.itemView.findViewById(childClickListeners.keyAt(i));
                if (child != null) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemChildClick(holder.itemView, v, holder.getAdapterPosition() - headers.size());
                        }
                    });
                }
            }
        }
    }

    private void bindMoreRow(TextView moreView) {
        // FAILED shows the failed text and NONE the end text; READY and LOADING both show the
        // loading text.
        moreView.setText(moreState == MORE_NONE ? R.string.rvadapter_no_more_txt
                : moreState == MORE_FAILED ? R.string.rvadapter_more_failed_txt : R.string.rvadapter_more_loading_txt);
        // Only a failed row is clickable. The tap moves to LOADING before calling the listener, so
        // the new items or empty page that follow settle it.
        moreView.setOnClickListener(moreState != MORE_FAILED ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMoreState(MORE_LOADING);
                moreListener.onLoadMore();
            }
        });
        if (moreState == MORE_READY) {
            // Loaded after this layout pass, so the listener may change the list at once.
            moreView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the state or listener may have changed before the post
                    // runs. Switching to LOADING first keeps a rebind from starting a second load.
                    if (moreState == MORE_READY && moreListener != null) {
                        moreState = MORE_LOADING;
                        moreListener.onLoadMore();
                    }
                }
            });
        }
    }
}
