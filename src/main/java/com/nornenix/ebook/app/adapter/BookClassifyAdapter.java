/*
 * Shows book categories, each with an image fetched from a URL built from the category id, its
 * name, and a count rendered as styled HTML.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Classify;

public class BookClassifyAdapter extends RecyclerArrayAdapter<Classify> {
    public BookClassifyAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<Classify>(parent, R.layout.item_book_classify) {
            @Override
            public void setData(Classify bizObj) {
                super.setData(bizObj);
                try {
                    ImageView imageView = (ImageView)viewHelper.getView(R.id.item_book_classify_icon_image);
                    BookImageLoader.displayImage(ServerUrls.getCategoryImageUrl(bizObj.getId()), imageView);

                    viewHelper.setText(R.id.item_book_classify_name_txt, bizObj.getName());

                    // The count is wrapped in a font tag and rendered through Html.fromHtml. For
                    // example, 120 shows as 120 in the tag's color, while -1 is replaced by an
                    // empty string so no number appears.
                    String hintStr = "<font color='#F89200'>" + bizObj.getCount() + "</font>";
                    if(-1 == bizObj.getCount()){
                        hintStr = "";
                    }
                    ((TextView)viewHelper.getView(R.id.item_book_classify_count_txt)).setText(Html.fromHtml(hintStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        // Every row uses the same layout, so one view type serves all of them.
        return 0;
    }
}
