/*
 * Lists books in a RecyclerView and turns the row whose id equals the list ad id into a native ad
 * built from the JSON ad data given at construction. itemViewType returns 2 for that row and 1 for
 * the rest, and OnCreateViewHolder builds the matching holder. The last ad view created is kept in
 * a field so the host can resume, pause and destroy it.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import org.json.JSONObject;

public class SimpleBookAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * 广告数据
     */
    private JSONObject adData;
    /**
     * 广告布局
     */
    private AdNativeItemView adView;
    /**
     * 评分
     */
    private String scoreLabel;

    public SimpleBookAdapter(Context context, JSONObject data) {
        super(context);
        adData = data;
        scoreLabel = ResourceUtils.getString(context,R.string.book_detail_score_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder holder = null;
        // The ad holder adds no binding of its own, so the row shows whatever AdNativeItemView
        // puts into the inflated layout.
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent,false);
            adView = new AdNativeItemView(getContext(), adData, view);
            holder = new ArrayViewHolder<Book>(adView) {};
        } else {
            holder = new ArrayViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void setData(Book item) {
                    super.setData(item);
                    // Cover and text sit in separate try blocks, so a failed image load still
                    // leaves the text filled in.
                    try {
                        // 图片
                        BookImageView img = viewHelper.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayImage(item.getImg(),img);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // 书名
                        viewHelper.setText(R.id.item_simple_book_name_txt,item.getName());
                        // 作者分类
                        viewHelper.setText(R.id.item_simple_book_type_txt,item.getCName() + "  |  " + item.getAuthor());
                        // 简介
                        viewHelper.setText(R.id.item_simple_book_simple_info_txt,item.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 评分
                    TextView scoreView = viewHelper.getView(R.id.item_simple_book_score_txt);
                    // A score of 0 hides the score view; any other score is shown as its number
                    // followed by scoreLabel. This part has no try, so an exception here leaves
                    // setData.
                    if (item.getScore() != 0) {
                        scoreView.setText(String.valueOf(item.getScore()) + scoreLabel);
                        scoreView.setVisibility(View.VISIBLE);
                    } else {
                        scoreView.setVisibility(View.GONE);
                    }
                }
            };
        }
        return holder;
    }


    @Override
    protected int itemViewType(int position) {
        // If the row's id cannot be read, the row falls back to the plain book type.
        try {
            String id = getItem(position).getId();
            if (BookConstants.LIST_AD_ID.equals(id)) {
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * resume ads
     */
    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * pause ads
     */
    public void pauseAds() {
        if (adView!= null) {
            adView.pause();
        }
    }

    /**
     * destroy ads
     */
    public void destroyAds() {
        if (adView!= null) {
            adView.destroy();
        }
    }
}
