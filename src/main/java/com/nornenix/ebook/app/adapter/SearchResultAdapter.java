/*
 * Shows search results as a RecyclerView list of Book rows plus a native ad row, marked by the
 * reserved list ad id, and marks each book as added, already present or selectable. In normal mode
 * a book's state comes from addedIds, which resolveCollectId fills by looking the book up in the
 * collect repository. In select mode it comes from existingBooks and from the selectedBooks map
 * that toggleSelection edits. The ad row's AdNativeItemView is kept in a field so loadAds,
 * resumeAds, pauseAds and destroyAds can drive it from the host's lifecycle.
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
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchResultAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * 广告布局
     */
    private AdNativeItemView adView;
    /**
     * 选中的书籍
     */
    private LinkedHashMap<String, Book> selectedBooks;
    /**
     * 是否选中模式
     */
    private boolean selectMode;
    /**
     * 已存在的书籍
     */
    private Map<String, Book> existingBooks;
    /**
     * 数据库
     */
    private CollectRepository bookRepository;
    /**
     * 已收藏的书籍id
     */
    private Map<String, String> addedIds = new HashMap<>();
    /**
     * 已选中
     */
    private String selectText;
    /**
     * 已加入
     */
    private String addText;

    /**
     * select fixes the mode for the adapter's whole life, since no setter changes it. Both labels
     * are read once from resources.
     */
    public SearchResultAdapter(Context context, boolean select) {
        super(context);
        selectedBooks = new LinkedHashMap<>();
        existingBooks = new HashMap<>();
        bookRepository = new CollectRepository();
        selectMode = select;
        selectText = ResourceUtils.getString(context,R.string.element_fixate_select_txt);
        addText = ResourceUtils.getString(context,R.string.element_fixate_add_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder holder = null;
        // There is one adView field, so if a second ad holder is ever created it replaces the
        // first, and the ad methods act on the newest one.
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_list_view, parent,false);
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getSearchNative(), view);
            adView.setPlay(false);
            holder = new ArrayViewHolder<Book>(adView) {
                @Override
                public void setData(Book item) {
                    super.setData(item);
                    try {
                        // refresh runs on every bind of the ad row. In normal mode the ad gets the
                        // plus icon; in select mode it gets a checkbox that is always drawn
                        // unticked, whatever selectedBooks holds.
                        adView.refresh();
                        ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                        ImageView chooseView = viewHelper.getView(R.id.cb_choose);
                        TextView chooseViewTxt = viewHelper.getView(R.id.tv_choose);
                        if (!selectMode) {
                            if (editView != null) {
                                editView.setImageResource(R.drawable.search_plus);
                                editView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (chooseViewTxt != null) {
                                chooseViewTxt.setVisibility(View.GONE);
                            }
                            if (chooseView != null) {
                                chooseView.setVisibility(View.VISIBLE);
                                chooseView.setSelected(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            holder = new ArrayViewHolder<Book>(parent, R.layout.item_search_result_list_view) {
                @Override
                public void setData(Book item) {
                    super.setData(item);
                    // Cover and text binding is wrapped apart from the state binding below, so a
                    // failure in one still lets the other run.
                    try {
                        BookImageView imageView = viewHelper.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayImage(item.getImg(),imageView);
                        viewHelper.setText(R.id.item_simple_book_name_txt,item.getName());
                        viewHelper.setText(R.id.item_simple_book_type_txt,item.getCName() + " | " + item.getAuthor());
                        viewHelper.setText(R.id.item_simple_book_simple_info_txt,item.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ImageView editView = viewHelper.getView(R.id.item_book_shelf_edit_image);
                        ImageView chooseView = viewHelper.getView(R.id.cb_choose);
                        TextView chooseViewTxt = viewHelper.getView(R.id.tv_choose);
                        String key = item.getId();
                        // Normal mode: an id found in addedIds hides the plus icon and shows
                        // addText in its place, and any other book shows the plus icon with no
                        // text.
                        if (!selectMode) {
                            editView.setVisibility(View.VISIBLE);
                            if (addedIds.containsKey(key)) {
                                editView.setImageResource(R.drawable.search_select);
                                editView.setVisibility(View.GONE);
                                chooseViewTxt.setText(addText);
                                chooseViewTxt.setVisibility(View.VISIBLE);
                            } else {
                                editView.setImageResource(R.drawable.search_plus);
                                chooseViewTxt.setVisibility(View.GONE);
                            }
                        } else {
                            // Select mode: books in existingBooks show selectText, lose the
                            // checkbox and have their item click listener removed, so a tap does
                            // nothing. Other books show a checkbox that is ticked when their id is
                            // in selectedBooks.
                            if (existingBooks.containsKey(key)) {
                                chooseViewTxt.setText(selectText);
                                chooseViewTxt.setVisibility(View.VISIBLE);
                                chooseView.setVisibility(View.GONE);
                                viewHelper.itemView.setOnClickListener(null);
                            } else {
                                chooseViewTxt.setVisibility(View.GONE);
                                chooseView.setVisibility(View.VISIBLE);
                                if (selectedBooks.containsKey(key)) {
                                    chooseView.setSelected(true);
                                } else {
                                    chooseView.setSelected(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }

    /**
     * 选中、不选中某个
     */
    public int toggleSelection(int position) {
        // Selection is keyed by Book id, so two results with the same id share one entry. Returns
        // the selection count after the toggle.
        Book book = getItem(position);
        if (selectedBooks.containsKey(book.getId())) {
            selectedBooks.remove(book.getId());
        } else {
            selectedBooks.put(book.getId(),book);
        }
        notifyItemChanged(position);
        return selectedBooks.size();
    }

    /**
     * 查询是否已收藏，返回收藏id
     */
    public String resolveCollectId(String id,String key,String name) {
        // A non-empty id is looked up directly. Otherwise the book is found by key and name, and
        // when a match exists its collect id is returned in place of the given one. Found ids are
        // recorded in addedIds and others removed, so the next bind of that row shows the right
        // state. A repository exception is only logged, and the id passed in is returned.
        try {
            CollectBook collect = null;
            if (!TextUtils.isEmpty(id)) {
                collect = bookRepository.findCollectBook(id);
            } else {
                collect = bookRepository.find(key,name);
            }
            if (TextUtils.isEmpty(id) && collect != null) {
                id = collect.getCollectId();
            }
            if (collect != null) {
                addedIds.put(id,id);
            } else {
                addedIds.remove(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public void clearSelection() {
        selectedBooks.clear();
    }

    /**
     * Keeps the given map itself rather than a copy and does not rebind any rows.
     */
    public void setExistingBooks(Map<String, Book> existingBooks) {
        this.existingBooks = existingBooks;
    }

    /**
     * Reflects only ids that have gone through resolveCollectId.
     */
    public boolean isAdded(String id) {
        return addedIds.containsKey(id);
    }


    /**
     * Returns the live map, so a caller's changes alter which rows are drawn ticked.
     */
    public Map<String, Book> getSelectedBooks() {
        return selectedBooks;
    }


    @Override
    protected int itemViewType(int position) {
        // If reading the row fails, the row falls back to type 1, the plain book row.
        try {
            Book book = getItem(position);
            if (BookConstants.LIST_AD_ID.equals(book.getId())) {
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void loadAds() {
        // Does nothing until an ad row has been created; loadGoogleAd is passed null.
        if (adView != null) {
            adView.loadGoogleAd(null);
        }
    }

    public void resumeAds() {
        if (adView!= null) {
            adView.resume();
        }
    }

    public void pauseAds() {
        if (adView!= null) {
            adView.pause();
        }
    }

    public void destroyAds() {
        if (adView!= null) {
            adView.destroy();
        }
    }
}
