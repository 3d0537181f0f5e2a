/*
 * Fills a list of Book items whose ids mark them as ad slots, each row being an AdNativeItemView
 * wrapped around the simple book row layout. itemViewType maps an item's id to view type 1, 2 or
 * 3, and OnCreateViewHolder picks the matching AdConfig data for that type. Every ad view created
 * is kept in adViews so destroyAd can destroy them all, while pauseAd and resumeAd reach only the
 * last one made.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.BookConstants;

public class NativeAdListAdapter extends RecyclerArrayAdapter<Book> {
    private AdNativeItemView adView;
    /**
     * Grows by one for each holder created and is emptied only by destroyAd.
     */
    private final List<AdNativeItemView> adViews = new ArrayList<>();

    public NativeAdListAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //广告
        if (1 == viewType) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_simple_book_list_view, viewGroup, false);
            // The field keeps only the most recently created ad view, so pauseAd and resumeAd
            // act on that one cell alone.
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getBinfoLast1(), inflate);
            adView.setPlay(false);
            adViews.add(adView);
            return new ArrayViewHolder<Book>(adView) {
            };

        } else if (2 == viewType) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_simple_book_list_view, viewGroup, false);
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getBinfoLast(), inflate);
            adView.setPlay(false);
            adViews.add(adView);
            return new ArrayViewHolder<Book>(adView) {
            };
        } else {
            // Type 3 and any other value use getBinfoLastAlt.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_simple_book_list_view, viewGroup, false);
            adView = new AdNativeItemView(getContext(), AdConfig.getInstance().getBinfoLastAlt(), inflate);
            adView.setPlay(false);
            adViews.add(adView);
            return new ArrayViewHolder<Book>(adView) {
            };
        }
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroyAd() {
        // Destroys each view and then clears the list, so a second call does nothing.
        for (AdNativeItemView view : adViews) {
            view.destroy();
        }
        adViews.clear();
    }


    @Override
    protected int itemViewType(int position) {
        // Starting at 1 means an id that matches no constant, or a failing getItem, is treated as
        // type 1.
        int viewType = 1;
        try {
            Book item = getItem(position);

            // Calling equals on the constant keeps a null item id from throwing.
            if (BookConstants.AD_ITEM_ID_1.equals(item.getId())) {
                viewType = 1;
            } else if (BookConstants.AD_ITEM_ID_2.equals(item.getId())) {
                viewType = 2;
            } else if (BookConstants.AD_ITEM_ID_3.equals(item.getId())) {
                viewType = 3;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return viewType;
    }
}
