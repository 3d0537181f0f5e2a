/*
 * Shows book elements in a list with one of two row designs chosen by the type given at
 * construction. The type "commend" gives a recommendation row with the commend image, title and
 * description; any other type gives an element row with cover, title, description and a book
 * count. Every row in one adapter uses the same holder kind, and an empty title falls back to a
 * default title string.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class ElementBookAdapter extends RecyclerArrayAdapter<BookElement> {
    private String type;
    private String defaultTitle;

    public ElementBookAdapter(Context context, String type) {
        super(context);
        this.type = type;
        // Read once so each bind can reuse it when an element has no title.
        this.defaultTitle = ResourceUtils.getString(context, R.string.element_create_element_defult_title_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ArrayViewHolder viewHolder;
        // Putting the literal first means a null type picks the element row instead of throwing.
        if ("commend".equals(type)) {
            viewHolder = new ArrayViewHolder<BookElement>(viewGroup, R.layout.item_recomment_book_list_view) {
                @Override
                public void setData(BookElement bookElement) {
                    super.setData(bookElement);
                    // One try covers image and text here, so a failure while loading the image
                    // also skips the title and description.
                    try {
                        BookImageLoader.displayImage(bookElement.getCommendImage(), (ImageView) viewHelper.getView(R.id.item_simple_book_image));
                        viewHelper.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(bookElement.getTitle()) ? bookElement.getTitle() : defaultTitle);
                        viewHelper.setText(R.id.item_simple_book_simple_info_txt, bookElement.getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            viewHolder = new ArrayViewHolder<BookElement>(viewGroup, R.layout.item_element_book_list_view) {
                @Override
                public void setData(BookElement bookElement) {
                    super.setData(bookElement);
                    try {
                        BookImageLoader.displayImage(bookElement.getCover(), (BookImageView) viewHelper.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Separate tries here let the title and description show even when the cover
                    // fails.
                    try {
                        viewHelper.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(bookElement.getTitle()) ? bookElement.getTitle() : defaultTitle);
                        viewHelper.setText(R.id.item_simple_book_simple_info_txt, bookElement.getDescription());
                        // The count is passed as a string into the format resource; for example a
                        // count of 12 fills its argument with "12".
                        viewHelper.setText(R.id.item_simple_book_type_txt, ResourceUtils.getString(context, R.string.element_book_count_txt, String.valueOf(bookElement.getBookCount())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return viewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // Returning 0 for every position leaves the row kind to type alone.
        return 0;
    }
}
