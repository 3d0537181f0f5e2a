/*
 * Lists reading footprints as book rows. An item whose novel id equals AD_NOVEL_ID gets type 2,
 * and its holder is built around an AdNativeItemView that wraps the same row layout with the score
 * hidden. Only the most recently created ad view is kept in adView. showAd calls resume on it,
 * pauseAd calls pause, and resumeAd calls destroy, and each does nothing until an ad row has been
 * created.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.widget.BookImageView;

public class MyFootprintAdapter extends RecyclerArrayAdapter<Footprint> {

    /**
     * Replaced each time an ad row's holder is created.
     */
    private AdNativeItemView adView;

    public MyFootprintAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder holder;
        if (2 == viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view,
                    parent, false);
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getMyFootprint(), convertView);
            adView.setShowScore(false);
            // The holder uses adView itself as its item view and has no setData, so binding leaves
            // the ad's content to the ad view.
            holder = new ArrayViewHolder<Book>(adView) {
            };
        } else {
            holder = new ArrayViewHolder<Footprint>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void setData(Footprint item) {
                    super.setData(item);
                    BookImageView imageView = (BookImageView) viewHelper.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayImage(item.getIcon(), imageView);
                    viewHelper.setText(R.id.item_simple_book_name_txt, item.getName());
                    // Category and author are joined with "  |  ", so for example "Fantasy" and
                    // "Lee" show as "Fantasy  |  Lee".
                    viewHelper.setText(R.id.item_simple_book_type_txt, item.getCategory() + "  |  " + item.getAuthor());
                    viewHelper.setText(R.id.item_simple_book_simple_info_txt, item.getContent());
                }
            };
        }
        return holder;
    }

    public void showAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAd() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected int itemViewType(int position) {
        // 广告占位条目使用类型2
        try {
            boolean isAd = BookConstants.AD_NOVEL_ID.equals(getItem(position).getNovelId());
            return isAd ? 2 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }

    }
}
