/*
 * Shows book ranking lists in a pull-to-refresh list, which is built when the page is visible and
 * its view has been found. onActivityCreated and setUserVisibleHint share isFirstLoad to decide
 * when initRankList runs. That method wires HomeRecommendPresenter, the adapter and the click
 * handlers, then starts a refresh. onRefresh asks the presenter for ranks, and the presenter
 * answers through showBooks or onLoadFailed; both set dataLoaded, so isIdle can tell when loading
 * has settled. A row's more button opens a full ranking screen, and rows of category type 3 open
 * the book detail screen.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.adapter.BookCityRankAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bookshelf.sync.HomeRecommendPresenter;
import com.nornenix.ebook.app.bookshelf.view.BookCityRankView;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookCityRankFragment extends BaseRVFragment<Book> implements BookCityRankView {
    private EasyRecyclerView recyclerView;
    /**
     * True from onActivityCreated until a setUserVisibleHint call that does not build the list; it
     * decides whether initRankList may run.
     */
    private boolean isFirstLoad=true;
    private HomeRecommendPresenter presenter;
    /**
     * False from onRefresh until the presenter answers through showBooks or onLoadFailed; only
     * isIdle reads it.
     */
    private boolean dataLoaded;

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    private void initView(){
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }



    private void initRankList() {
        // The presenter is created first because onRefresh, which a refresh leads to, calls
        // presenter.loadRanks.
        presenter = new HomeRecommendPresenter(this);
        initAdapter(recyclerView, BookCityRankAdapter.class, true, false);
        // This must follow initAdapter, because startRefresh returns without refreshing while
        // mAdapter is still null.
        startRefresh();
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnInViewClickListener(R.id.item_more_bt, new BaseRecyclerAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View parent, View view, Integer position) {
                Book book = mAdapter.getItem(position);
                // The row's category title picks the ranking; it is compared against six localized
                // labels, and the first match sets both the category label and the rank key.
                String rankType = book.getCategoryTitle();
                // If the title matches none of the labels, rank and category stay empty strings
                // and the ranking screen is still opened with them.
                String rank = "";
                String category = "";
                if (ResourceUtils.getString(getActivity(), R.string.book_hot_rank_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_hot);
                    rank = "hot";
                } else if (ResourceUtils.getString(getActivity(), R.string.book_over_rank_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_finish);
                    rank = "over";
                } else if (ResourceUtils.getString(getActivity(), R.string.book_recommend_rank_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_recommend);
                    rank = "commend";
                } else if (ResourceUtils.getString(getActivity(), R.string.book_new_rank_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_new);
                    rank = "new";
                } else if (ResourceUtils.getString(getActivity(), R.string.book_vote_rank_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_grade);
                    rank = "vote";
                } else if (ResourceUtils.getString(getActivity(), R.string.book_hot_collect_txt).equals(rankType)) {
                    category = ResourceUtils.getString(getActivity(), R.string.rank_category_collect);
                    rank = "collect";
                }
                // The gender key follows the shelf's current choice: "man" when male is selected,
                // otherwise "lady".
                boolean manMode = BookshelfManager.getInstance().isMaleSelected();
                String man = "";
                if (manMode) {
                    man = "man";
                } else {
                    man = "lady";
                }
                AppActions.openRankListWeek(getActivity(), category, man, rank);
            }
        });
    }


    @Override
    public void showAds(List<AdItem> data) {

    }

    @Override
    public void showBooks(List<Book> data) {
        // The indicator is stopped first so that, once dataLoaded is set below, isIdle can report
        // true.
        recyclerView.setRefreshing(false);
        try {
            // The list is replaced, not appended to, so each refresh shows exactly the presenter's
            // latest data. A failure here is only logged, and dataLoaded is still set afterwards.
            mAdapter.clear();
            mAdapter.addAll(data);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dataLoaded = true;
    }

    @Override
    public void onLoadFailed() {
        // A failure also counts as loaded, so isIdle does not wait forever after an error.
        dataLoaded = true;
        loaddingError();
    }

    @Override
    public Context getActivityContext() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }


    @Override
    public void showLoading() {

    }

    /**
     * Reads recyclerView without a null check, so callers must wait until onActivityCreated has
     * found the view.
     */
    public boolean isIdle() {
        // Idle needs the data flag and a refresh layout that is not refreshing.
        if (dataLoaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing()) {
            return true;
        }
        return false;
    }

    public void startRefresh() {
        // Both the list view and the adapter must exist; before initRankList, or before the view
        // is found, this call does nothing.
        if (recyclerView == null || mAdapter == null) {
            return;
        }
        recyclerView.setRefreshing(true);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // initView must have run before initRankList, because initRankList hands recyclerView to
        // initAdapter. A page that was made visible before its view existed loads here.
        isFirstLoad=true;
        if(getUserVisibleHint()){
            initRankList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_rank, container, false);
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = mAdapter.getItem(position);
            // Only books whose category type is 3 open the detail screen. Other rows and null
            // items do nothing, and an error such as a bad position is only logged.
            if (book != null && book.getCategoryType() == 3) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", book);
                AppNavigator.getInstance().startActivity(getActivity(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        // Reset so isIdle reports false until showBooks or onLoadFailed answers this
        // load.
        dataLoaded = false;
        presenter.loadRanks();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // initRankList runs only while isFirstLoad holds and the view has been found. Any call
        // that does not build the list clears the flag. onActivityCreated sets it back to true
        // after the view is found.
        if(isVisibleToUser&&isFirstLoad&&recyclerView!=null){
           initRankList();
        }else{
            isFirstLoad=false;
        }
    }
}
