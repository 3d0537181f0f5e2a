/*
 * Builds the rows of a book grid. itemViewType gives type 2 to an item whose id equals
 * BookConstants.AD_BOOK_ID and type 1 to every other item. OnCreateViewHolder then builds either
 * an ad row driven by a ShelfAdRotator or a row showing the book's cover and name. pauseAd and
 * resumeAd pass through to the most recently created rotator, and do nothing until an ad row has
 * been created.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ShelfAdRotator;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.widget.BookImageView;

public class BookGridAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * Replaced each time an ad row's holder is created, so earlier rotators can no longer be
     * reached from here.
     */
    private ShelfAdRotator adHolder;//广告条目对应的视图

    public BookGridAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder holder;
        if (viewType == 2) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_grid_view, parent, false);
            // The anonymous holder below does not override setData, so binding an ad row does not
            // touch its view and the rotator owns its content.
            adHolder = new ShelfAdRotator(getContext(), AdConfig.getInstance().getCoverLast(), convertView);
            holder = new ArrayViewHolder<CollectBook>(convertView) {
            };
        } else {
            holder = new ArrayViewHolder<Book>(parent, R.layout.item_book_grid_view) {
                @Override
                public void setData(Book book) {
                    super.setData(book);
                    // Any exception while filling the name or cover is printed and swallowed,
                    // which can leave the row partly bound.
                    try {
                        viewHelper.setText(R.id.item_book_shlef_grid_name, book.getName());
                        BookImageView bookImageView = (BookImageView) viewHelper.getView(R.id.item_book_shlef_grid_head);
                        BookImageLoader.displayImage(book.getImg(), bookImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }

    public void pauseAd() {
        if (adHolder != null) {
            adHolder.pause();
        }
    }

    public void resumeAd() {
        if (adHolder != null) {
            adHolder.resume();
        }
    }

    @Override
    protected int itemViewType(int position) {
        // 广告占位条目使用类型2
        try {
            boolean isAd = BookConstants.AD_BOOK_ID.equals(getItem(position).getId());
            return isAd ? 2 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
}
