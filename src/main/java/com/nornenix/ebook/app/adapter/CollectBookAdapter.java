/*
 * Binds a user's saved books to a RecyclerView for the bookshelf. Ordinary book rows and ad rows
 * share the CollectBook model and are told apart by a reserved collect id. itemViewType picks one
 * of five view types from localMode and that id, and OnCreateViewHolder builds a matching holder
 * whose setData reads the shared editMode and selectedBooks fields on every bind. Selection is
 * keyed by collect id in insertion order; setEditMode, toggleSelection and selectAll change it and
 * then ask the list to rebind. Every ad rotator that an ad holder creates is kept, so the host can
 * pause, resume and destroy them along with its own lifecycle.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ShelfAdRotator;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectBookAdapter extends RecyclerArrayAdapter<CollectBook> {

    /**
     * 是否展现广告
     */
    private boolean adShown;
    // 书架广告
    private boolean adGridShown;
    // 是否编辑模式
    private boolean editMode;
    /**
     * 选中的书籍
     */
    private LinkedHashMap<String, CollectBook> selectedBooks;
    /**
     * 书籍条目布局
     */
    private int layoutType;
    /**
     * 是否本地模式
     */
    private boolean localMode;
    /**
     * 书籍广告
     */
    private ShelfAdRotator adController;
    /**
     * 所有书籍广告
     */
    private final List<ShelfAdRotator> adControllers = new ArrayList<ShelfAdRotator>();
    /**
     * new提示语
     */
    private String newestHint;
    /**
     * 上次全选时的选中数量
     */
    private int selectAllSize = -1;

    /**
     * container is the layout resource that plain book rows (types 3 and 5) inflate when their
     * holder is created. Both ad flags are read once here and never refreshed by this class. Each
     * holds what AdConfig.isClosed returns for the shelf-native and cover configs, and selectAll
     * uses them to decide whether ad rows can be selected.
     */
    public CollectBookAdapter(Context context, int container, boolean localMode) {
        super(context);
        this.layoutType = container;
        this.localMode = localMode;
        selectedBooks = new LinkedHashMap<String, CollectBook>();
        newestHint = ResourceUtils.getString(context,R.string.newest_hint_txt);
        adShown = AdConfig.getInstance().isClosed(AdConfig.getInstance().getShelfNative());
        adGridShown = AdConfig.getInstance().isClosed(AdConfig.getInstance().getCover());
    }


    /**
     * OnCreateViewHolder
     */
    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType values come from itemViewType: 1 and 2 are list ad rows, 2 when the ad item is
        // flagged new. 3 is a local book row, 4 a grid ad row, and the final else handles 5, the
        // grid book row.
        ArrayViewHolder holder = null;
        if (viewType == 1) {
            // 广告
            int layoutId;
            // Layout mode 0 gets the full-size list include and any other mode the small one. The
            // grid ad at type 4 tests for mode 2 instead.
            if (BookshelfManager.getInstance().getLayoutMode() == 0) {
                layoutId = R.layout.include_book_shelf_list;
            } else {
                layoutId = R.layout.include_book_shelf_list_small;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Each ad holder created replaces adController and is also kept in adControllers, so
            // pauseAds, resumeAds and destroyAds reach every rotator created.
            adController = new ShelfAdRotator(getContext(), AdConfig.getInstance().getShelfNative(), view);
            adControllers.add(adController);
            holder = new ArrayViewHolder<CollectBook>(view) {

                @Override
                public void setData(CollectBook item) {
                    // Type 1 ad rows only force the new flag visible. They draw no edit tick, so
                    // they show no selection mark even in edit mode.
                    super.setData(item);
                    ImageView isNewView = viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                    isNewView.setVisibility(View.VISIBLE);
                }
            };
        } else if (viewType == 2) {
            // 广告书籍
            int layoutId;
            if (BookshelfManager.getInstance().getLayoutMode() == 0) {
                layoutId = R.layout.item_book_shlef_list;
            } else {
                layoutId = R.layout.item_book_shlef_list_small;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Kept in a final local so the anonymous holder below keeps driving this same rotator
            // after adController is replaced by a later ad holder.
            final ShelfAdRotator rotator = new ShelfAdRotator(getContext(), AdConfig.getInstance().getShelfNative(), view);
            adController = rotator;
            adControllers.add(rotator);
            holder = new ArrayViewHolder<CollectBook>(view) {

                @Override
                public void setData(CollectBook item) {
                    super.setData(item);
                    // 新
                    ImageView isNewView = viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                    isNewView.setVisibility(View.VISIBLE);
                    // 编辑
                    ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                    // The ad layout may lack the edit image. When it is missing, both the tick and
                    // the ad on/off switch are skipped, so the ad keeps whatever state it had.
                    if (editView != null) {
                        if (editMode) {
                            editView.setVisibility(View.VISIBLE);
                            // The tick follows whether this row's collect id is in selectedBooks,
                            // so a selection survives scrolling and rebinds of recycled holders.
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editView.setImageResource(R.drawable.sj_hook);
                            }
                            // Ads are disabled while edit mode is on and re-enabled when it is
                            // off. Both go through the rotator kept by this holder.
                            rotator.setAdsDisabled(true);
                        } else {
                            editView.setVisibility(View.GONE);
                            rotator.setAdsDisabled(false);
                        }
                    }
                }
            };
        } else if (viewType == 3) {
            // 书籍
            holder = new ArrayViewHolder<CollectBook>(parent, layoutType) {

                @Override
                public void setData(CollectBook item) {
                    super.setData(item);
                    // All binding sits in one try block, so a missing view or a null field stops
                    // the rest of this row's binding and only logs the exception.
                    try {
                        // 名称
                        TextView nameView = viewHelper.getView(R.id.item_book_shlef_grid_name);
                        nameView.setText(item.getName());
                        // 编辑
                        ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            editView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editView.setVisibility(View.GONE);
                        }
                        // 书名
                        TextView bookNameView = viewHelper.getView(R.id.item_book_name_txt);
                        bookNameView.setVisibility(View.GONE);
                        // 图片
                        BookImageView imgView = viewHelper.getView(R.id.item_book_shlef_grid_head);
                        // File type 1 rows get the import placeholder cover, show their name over
                        // it, and replace the latest-chapter line with the import title. Every
                        // other row shows newestHint followed by the last chapter name.
                        if (item.getFileType() == 1) {
                            BookImageLoader.displayImage(item.getIcon(), imgView, R.drawable.import_book_deafault);
                            bookNameView.setText(item.getName());
                            bookNameView.setVisibility(View.VISIBLE);
                            viewHelper.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(getContext(),R.string.import_book_title_txt));

                        } else {
                            BookImageLoader.displayImage(item.getIcon(), imgView);
                            bookNameView.setVisibility(View.GONE);
                            // 最新章节
                            viewHelper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                        }
                        // 最新时间
                        viewHelper.setText(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());
                        // 新
                        ImageView isNewView = viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                        // isNew decides the flag on book rows, unlike ad rows, which always show
                        // it.
                        isNewView.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
                        // 置顶
                        TextView stickView = viewHelper.getView(R.id.item_book_shelf_stick_view);
                        // Any non-empty stick time marks the book as pinned; an empty or null
                        // value hides the marker.
                        stickView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (viewType == 4) {
            // 广告格子
            int layoutId;
            // Here mode 2 selects the full-size grid include and every other mode the small one.
            if (BookshelfManager.getInstance().getLayoutMode() == 2) {
                layoutId = R.layout.include_book_shelf_grid;
            } else {
                layoutId = R.layout.include_book_shelf_grid_small;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            final ShelfAdRotator rotator = new ShelfAdRotator(getContext(), AdConfig.getInstance().getCover(), view);
            adController = rotator;
            adControllers.add(rotator);
            holder = new ArrayViewHolder<CollectBook>(view) {

                @Override
                public void setData(CollectBook item) {
                    super.setData(item);
                    // Binds like the type 2 list ad: the new flag is always shown, and in edit
                    // mode the tick appears and this holder's rotator is disabled.
                    ImageView isNewView = viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                    isNewView.setVisibility(View.VISIBLE);
                    // 编辑
                    ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                    if (editView != null) {
                        if (editMode) {
                            editView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editView.setImageResource(R.drawable.sj_hook);
                            }
                            rotator.setAdsDisabled(true);
                        } else {
                            editView.setVisibility(View.GONE);
                            rotator.setAdsDisabled(false);
                        }
                    }
                }
            };
        } else {
            // 书籍格子
            holder = new ArrayViewHolder<CollectBook>(parent, layoutType) {

                @Override
                public void setData(CollectBook item) {
                    // Same binding as type 3, except that the chapter and time lines are written
                    // only inside the localMode check and the import title is not used.
                    super.setData(item);
                    try {
                        // 名称
                        TextView nameView = viewHelper.getView(R.id.item_book_shlef_grid_name);
                        nameView.setText(item.getName());
                        // 编辑
                        ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            editView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                editView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                editView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            editView.setVisibility(View.GONE);
                        }
                        // 书名
                        TextView bookNameView = viewHelper.getView(R.id.item_book_name_txt);
                        // 图片
                        BookImageView imgView = viewHelper.getView(R.id.item_book_shlef_grid_head);
                        if (item.getFileType() == 1) {
                            BookImageLoader.displayImage(item.getIcon(), imgView, R.drawable.import_book_deafault);
                            bookNameView.setText(item.getName());
                            bookNameView.setVisibility(View.VISIBLE);
                        } else {
                            BookImageLoader.displayImage(item.getIcon(), imgView);
                            bookNameView.setVisibility(View.GONE);
                        }
                        if (localMode) {
                            if (item.getFileType() == 1) {
                                viewHelper.setText(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(getContext(),R.string.main_edit_local_book_txt));
                            } else {
                                // 最新章节
                                viewHelper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                            }
                            // 最新时间
                            viewHelper.setText(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());
                        }
                        // 新
                        ImageView isNewView = viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                        if (item.isNew()) {
                            isNewView.setVisibility(View.VISIBLE);
                        } else {
                            isNewView.setVisibility(View.GONE);
                        }
                        // 置顶
                        TextView stickView = viewHelper.getView(R.id.item_book_shelf_stick_view);
                        stickView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }

    /**
     * 设置布局
     */
    public void setLayout(int containerId, boolean localMode) {
        layoutType = containerId;
        this.localMode = localMode;
    }

    /**
     * 书架模式
     */
    public void setEditMode(boolean mode) {
        // Entering or leaving edit mode always starts with an empty selection. Every row is then
        // rebound so ticks and ad switches follow the new mode. selectAllSize is left unchanged.
        editMode = mode;
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    /**
     * 是否编辑模式
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 选中、不选中某个
     */
    public int toggleSelection(int position) {
        // position indexes the data list, so the change notice adds getHeaderCount() to reach that
        // row's adapter position. If the lookup throws, for example because position is out of
        // range, the error is only logged and the unchanged count is returned.
        try {
            String collectId = getCollectIdAt(position);
            if (selectedBooks.containsKey(collectId)) {
                selectedBooks.remove(collectId);
            } else {
                selectedBooks.put(collectId, getItem(position));
            }
            notifyItemChanged(getHeaderCount() + position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * CollectId
     */
    private String getCollectIdAt(int position) {
        return getItem(position).getCollectId();
    }

    /**
     * 选择所有
     */
    public int selectAll() {
        try {
            // Works as a toggle. While the selection size still equals the count recorded by the
            // last select-all, the call clears it; otherwise it adds every eligible row. Example:
            // with 10 books, the first call selects 10 and records 10, and the next call sees 10
            // and clears. If one book was deselected in between, the size is 9, so all 10 are
            // selected again. selectAllSize starts at -1, so the first call always selects.
            if (selectedBooks.size() == selectAllSize) {
                selectedBooks.clear();
            } else {
                // 所有数据
                List<CollectBook> datas = getAllData();
                // 选择所有
                String key;
                // A book that is already selected is put again under the same key, and
                // LinkedHashMap keeps it in its original place in the order.
                for (CollectBook book : datas) {
                    key = book.getCollectId();
                    // 排除广告
                    if (localMode) {
                        if (BookConstants.LIST_AD_ID.equals(key)
                                && !adShown) {
                            continue;
                        }
                    } else {
                        if (BookConstants.GRID_AD_ID.equals(key)
                                && !adGridShown) {
                            continue;
                        }
                    }
                    // 添加
                    selectedBooks.put(key, book);
                }
                // 选中全部
                selectAllSize = selectedBooks.size();
            }
            // 改变状态
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * Copies the values into a new list in selection order, so callers can change the list without
     * touching selectedBooks.
     */
    public List<CollectBook> getSelectedBooks() {
        List<CollectBook> books = new ArrayList<CollectBook>();
        for (Map.Entry<String, CollectBook> entry : selectedBooks.entrySet()) {
            books.add(entry.getValue());
        }
        return books;
    }


    /**
     * Unlike setEditMode, this does not rebind rows, so drawn ticks stay until the next refresh.
     */
    public void clearSelection() {
        selectedBooks.clear();
    }


    /**
     * 切换布局
     */
    @Override
    protected int itemViewType(int position) {
        // Example: in local mode, a row whose collect id equals LIST_AD_ID gets type 2 if isNew is
        // true and 1 otherwise, and any other row gets 3. Outside local mode, the GRID_AD_ID row
        // gets 4 and every other row gets 5.
        CollectBook book = getItem(position);
        // 用户显示布局
        int result;
        if (localMode) {
            if (BookConstants.LIST_AD_ID.equals(book.getCollectId())) {
                if (book.isNew()) {
                    result = 2;
                } else {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else {
            if (BookConstants.GRID_AD_ID.equals(book.getCollectId())) {
                result = 4;
            } else {
                result = 5;
            }
        }
        return result;
    }

    /**
     * 暂停广告
     */
    public void pauseAds() {
        // Does nothing until an ad holder has been created. Acts on every rotator created.
        for (ShelfAdRotator rotator : adControllers) {
            rotator.pause();
        }

    }

    /**
     * 继续广告
     */
    public void resumeAds() {
        // Walks the same list as pauseAds, which also holds rotators whose holders are no longer
        // on screen.
        for (ShelfAdRotator rotator : adControllers) {
            rotator.resume();
        }
    }

    /**
     * 结束广告
     */
    public void destroyAds() {
        // Each rotator is destroyed in creation order, and adControllers keeps its entries
        // afterwards.
        for (ShelfAdRotator rotator : adControllers) {
            rotator.destroy();
        }
    }
}
