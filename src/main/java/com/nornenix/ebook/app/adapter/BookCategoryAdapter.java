/*
 * Lists books for a store section. The entry whose id equals SPECIAL_ID_1 becomes a native ad row,
 * and every other entry is shown as a book card. itemViewType picks the row kind from the item,
 * and OnCreateViewHolder builds one of two holders. The first is an ad holder wrapped around an
 * inflated list view. The second binds the cover, the name, the category and author line, the
 * description and the score.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

/**
 * 书城栏目
 */
public class BookCategoryAdapter extends RecyclerArrayAdapter<Book> {
    /**
     * Holds only the most recently created ad view; each new ad row replaces it.
     */
    private AdNativeItemView adView;
    private String scoreSuffix;

    public BookCategoryAdapter(Context context) {
        super(context);
        // Read once and appended to every non-zero score.
        scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {

        ArrayViewHolder result = null;
        // The ad holder has no setData override, so nothing from the Book item is bound into ad
        // rows.
        if(2 == viewType){
            View listItemView = LayoutInflater.from(parent.getContext())
                    .inflate(com.nornenix.ebook.app.R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getCategoryList(), listItemView);
            result = new ArrayViewHolder<Book>(adView) {
            };
        }else{
            result = new ArrayViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void setData(Book bizObj) {
                    super.setData(bizObj);
                    // The cover load has its own try, so a failure there still lets the text
                    // fields below bind.
                    try {
                        BookImageView bookImageView = (BookImageView) viewHelper.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayImage(bizObj.getImg(), bookImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        viewHelper.setText(R.id.item_simple_book_name_txt, bizObj.getName()).setText(R.id.item_simple_book_type_txt, bizObj.getCName() + "  |  " + bizObj.getAuthor()).setText(R.id.item_simple_book_simple_info_txt, bizObj.getDesc());

                        TextView scoreTxt = (TextView) viewHelper.getView(R.id.item_simple_book_score_txt);
                        // A zero score hides the field. For example, 8.5 shows as 8.5 followed by
                        // the suffix, while 0 shows nothing.
                        if (0 != bizObj.getScore()) {
                            scoreTxt.setText(String.valueOf(bizObj.getScore()) + scoreSuffix);
                            scoreTxt.setVisibility(View.VISIBLE);
                        } else {
                            scoreTxt.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return result;
    }

    @Override
    protected int itemViewType(int position) {
        boolean isAd = false;
        // Any failure while reading the item falls back to the plain book row, type 1.
        try {
            isAd = BookConstants.SPECIAL_ID_1.equals(getItem(position).getId());
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        if(isAd){
            return 2;
        }else{
            return 1;
        }
    }
}
