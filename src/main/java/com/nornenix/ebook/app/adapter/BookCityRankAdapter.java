/*
 * Shows a ranking list in which each Book's category type is its row kind: 1 is a section title, 3
 * is a ranked book card, and any other type becomes a plain more row. The title row hides its top
 * view and its more view. The card binds the cover, the name, the category and author line, the
 * description and a rank badge taken from the score.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.RankView;

public class BookCityRankAdapter extends RecyclerArrayAdapter<Book> {

    public BookCityRankAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder result = null;
        if (1 == viewType) {
            // Title rows reuse the simple title layout but hide its top view and its more view.
            result = new ArrayViewHolder<Book>(parent, R.layout.item_simple_book_title_view) {
                @Override
                public void setData(Book bizObj) {
                    super.setData(bizObj);
                    try {
                        View bg_colorView = viewHelper.getView(R.id.item_simple_book_title_color_view);
                        bg_colorView.setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));
                        viewHelper.setText(R.id.item_simple_book_title_title_txt, bizObj.getName());
                        viewHelper.getView(R.id.item_simple_book_top_view).setVisibility(View.GONE);
                        viewHelper.getView(R.id.item_simple_book_view_more).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (3 == viewType) {
            result = new ArrayViewHolder<Book>(parent, R.layout.item_book_city_rank_view) {
                @Override
                public void setData(Book bizObj) {
                    super.setData(bizObj);
                    // Each field binds in its own try, so one failure does not stop the rest.
                    try {
                        BookImageView bookImageView = (BookImageView) viewHelper.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayImage(bizObj.getImg(), bookImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        viewHelper.setText(R.id.item_simple_book_name_txt, bizObj.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        viewHelper.setText(R.id.item_simple_book_type_txt, bizObj.getCName() + "  |  " + bizObj.getAuthor());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        viewHelper.setText(R.id.item_simple_book_simple_info_txt, bizObj.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The score is cast to int for the badge, so a fractional score such as
                        // 9.7 shows as rank 9.
                        int rank = (int) bizObj.getScore();
                        ((RankView) viewHelper.getView(R.id.item_book_rank_view)).setRankTxt(rank);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            // This holder has no setData override, so the more row shows only its layout.
            result = new ArrayViewHolder<Book>(parent, R.layout.item_more_view) {
            };
        }
        return result;
    }

    @Override
    protected int itemViewType(int position) {
        // The row kind is taken directly from the category type, so these values must match the
        // branches in OnCreateViewHolder.
        return getItem(position).getCategoryType();
    }
}
