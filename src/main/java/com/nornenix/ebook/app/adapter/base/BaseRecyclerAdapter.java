/*
 * A generic RecyclerView adapter that keeps a list of items and, when load-more is enabled, adds
 * one footer row after them showing a spinning progress wheel with loading text or a no-more-data
 * message. onCreateViewHolder goes through createHolder, which inflates the footer layout for the
 * footer view type and otherwise the subclass layout from getItemLayoutId. onBindViewHolder goes
 * through bindViewHolder, which sets the footer from the loading flag or passes the item to the
 * subclass's bindItem and wires child click listeners. None of the list mutators or flag setters
 * call a notify method, so the RecyclerView shows a change only after the caller notifies it.
 */
package com.nornenix.ebook.app.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {

    final protected Context context;
    protected LayoutInflater inflater;
    protected OnItemClickListener itemClickListener;
    /**
     * Binding reads items by index with get(position), and on this linked list that walks from one
     * end, so the cost grows with the list length.
     */
    private final List<T> items = new LinkedList<>();
    private String loadingText;
    private String noMoreDataText;

    /**
     * Maps a child view id inside an item row to its listener; it stays null until the first
     * setOnChildClickListener call.
     */
    public Map<Integer, OnItemChildClickListener> childClickListeners;
    /**
     * Read by getItemCount and getItemViewType, so switching it changes the row count by one and
     * needs a notify to take effect.
     */
    private boolean loadMoreEnabled;
    private boolean loading;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.loadingText = ResourceUtils.getString(this.context, R.string.progress_loading_txt);
        this.noMoreDataText = ResourceUtils.getString(this.context, R.string.progress_no_more_data_txt);
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    private int getDataSize() {
        return items.size();
    }

    /**
     * For each registered id, a view missing from the row's layout is skipped. The captured
     * position is the one at bind time, so it is stale if items shift without the row being
     * rebound.
     */
    private void bindChildClickListeners(final View view, final Integer position) {
        if (childClickListeners != null) {

            Iterator<Integer> iterator = childClickListeners.keySet().iterator();
            while (iterator.hasNext()) {
                Integer viewId = iterator.next();
                final View v = view.findViewById(viewId);
                final OnItemChildClickListener listener = childClickListeners.get(viewId);
                if (v != null && listener != null) {
                    v.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        protected void onDebouncedClick(View clickedView) {
                            listener.onItemChildClick(view, clickedView, position);
                        }
                    });
                }
            }
        }
    }

    public static class LoadMoreViewHolder extends BaseViewHolder {
        public final ProgressWheel progressWheel;
        public final TextView textView;

        public LoadMoreViewHolder(Context context, View view) {
            super(context, view);

            progressWheel = view.findViewById(R.id.progress_view);
            textView = view.findViewById(R.id.tv_content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView.getText();
        }
    }

    /**
     * The item click listener is attached only here, so a holder created while no listener was set
     * never gets one.
     */
    private BaseViewHolder createDefaultViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder vh = new BaseViewHolder(this.context, this.inflater.inflate(getItemLayoutId(viewType), parent, false));
        bindItemClickListener(vh);
        return vh;
    }

    public abstract int getItemLayoutId(int viewType);

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        // The footer uses Integer.MIN_VALUE, so subclass view types must avoid that value.
        if (viewType == VIEW_TYPE_FOOTER) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_load_more, parent, false);
            viewHolder = new LoadMoreViewHolder(parent.getContext(), footerView);
        } else {
            viewHolder = createDefaultViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    /**
     * Null data is ignored, and a position outside 0..size throws IndexOutOfBoundsException.
     */
    public void insertItem(int position, T data) {
        if (data != null) {
            items.add(position, data);
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public static interface OnItemChildClickListener {
        public void onItemChildClick(View parent, View child, Integer position);
    }

    public static interface OnItemChildLongClickListener {
        public void onItemChildLongClick(View parent, View child, Integer position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    protected void bindItemClickListener(final BaseViewHolder holder) {
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it stays correct after items
                    // move.
                    BaseRecyclerAdapter.this.itemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
        }
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        //瀑布流设置FullSpan，这样可以使footview占一整行，否则显示一个个很丑陋
        if (holder instanceof LoadMoreViewHolder && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.setFullSpan(true);
            }
        }

        if (holder instanceof LoadMoreViewHolder) {
            if (loading) {
                ((LoadMoreViewHolder) holder).progressWheel.setVisibility(View.VISIBLE);
                ((LoadMoreViewHolder) holder).progressWheel.spin();
                ((LoadMoreViewHolder) holder).textView.setText(loadingText);
            } else {
                ((LoadMoreViewHolder) holder).progressWheel.stopSpinning();
                ((LoadMoreViewHolder) holder).progressWheel.setVisibility(View.GONE);
                ((LoadMoreViewHolder) holder).textView.setText(noMoreDataText);
            }
        } else {
            // Guards against positions past the data, which keeps a stale bind from calling
            // items.get out of range.
            if (position >= 0 && position < getDataCount()) {
                bindItem(holder, position, items.get(position));
                bindChildClickListeners(holder.itemView, position);
            }
        }
    }

    /**
     * 将数据绑定到对应的position的holder上
     */
    public abstract void bindItem(BaseViewHolder holder, int position, T item);

    /**
     * Registering the same id again replaces the earlier listener, and rows use it only after they
     * are rebound.
     */
    public void setOnChildClickListener(Integer viewId, OnItemChildClickListener childClickListener) {
        if (childClickListeners == null) {
            childClickListeners = new HashMap<Integer, OnItemChildClickListener>();
        }
        childClickListeners.put(viewId, childClickListener);
    }

    public void addItem(T item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * 删除指定位置items成员
     */
    public T removeItem(int position) {
        try {
            // Out-of-range positions return null; for example, position 3 on a 3-item list removes
            // nothing.
            if (null != items && position >= 0 && position < items.size()) {
                return items.remove(position);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Appends in order; a null list is ignored, but null elements inside the list are added.
     */
    public void addAll(List<T> data) {
        if (data != null) {
            items.addAll(data);
        }
    }

    public T getItem(int position) {
        // Returns null instead of throwing; with 5 items, getItem(5) and getItem(-1) both give
        // null.
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    public void addAllFirst(List<T> data) {
        if (data != null) {
            try {
                // Inserts the whole list before the current first item, keeping its order; any
                // exception is printed and swallowed.
                items.addAll(0, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 0 代表普通布局，Integer.MIN_VALUE 代表foot布局
     */
    private static final int VIEW_TYPE_FOOTER = Integer.MIN_VALUE;

    /**
     * 获取数据条目数量
     */
    public int getDataCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        // With 10 items and load-more on, this gives 11, and position 10 is the footer.
        int count = getDataSize();
        count += (loadMoreEnabled ? 1 : 0);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the single position right after the data is the footer; every data row shares view
        // type 0.
        if (position == getDataSize() && loadMoreEnabled)
            return VIEW_TYPE_FOOTER;
        else
            return 0;
    }

    /**
     * Returns the live backing list, so changes made through it alter the adapter's data directly.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The cast relies on every holder coming from createHolder, which only builds
        // BaseViewHolder instances.
        bindViewHolder((BaseViewHolder) viewHolder, position);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }
}
