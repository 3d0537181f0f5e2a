/*
 * Shows one recommended book list as a refreshable, pageable list, asking a BookListLoader for
 * pages and getting them back through the BookListView2 callbacks. loadArguments builds the loader
 * and adapter and turns on the refresh indicator. It runs from onActivityCreated when the period
 * argument is "week", and otherwise from setUserVisibleHint when the page becomes visible while
 * firstLoad is still true. The page field is shared: onRefresh sets it to 1, onLoadMore raises it,
 * onLoadFailed undoes that raise, and showBooks uses it to choose between replacing and appending.
 * The adapter's ads follow the fragment's pause, resume and destroy.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bookshelf.sync.BookListLoader;
import com.nornenix.ebook.app.bookshelf.view.BookListView2;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * 推荐榜单的Fragment
 */

public class BookListRecommendFragment2 extends BaseRVFragment<Book> implements BookListView2 {

    private EasyRecyclerView recyclerView;
    private SimpleBookAdapter adapter;
    private BookListLoader presenter;

    /**
     * Set from the period argument in onActivityCreated before loadArguments reads it, so the
     * header ad book can only be created on the week path.
     */
    private boolean isWeekPeriod;
    /**
     * While true, becoming visible runs loadArguments; it is cleared by the week setup and by any
     * setUserVisibleHint call that is not a visible first load.
     */
    private boolean firstLoad = true;

    private String category;
    private String type;
    private String period;
    /**
     * Page number for the loader, starting at 1; a result for page 1 replaces the list instead of
     * appending.
     */
    private int page = 1;
    /**
     * Non-null only for week lists with the top-week ad switched on; it carries AD_BOOK_ID so
     * onItemClick ignores it.
     */
    private Book headerBook;//广告位

    /**
     * Arguments go into the fragment's Bundle so Android restores them when it recreates the
     * fragment; a period of "week" turns on eager setup and the ad slot.
     */
    public static BookListRecommendFragment2 newInstance(String category, String type, String period) {
        BookListRecommendFragment2 f = new BookListRecommendFragment2();
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("type", type);
        args.putString("period", period);
        f.setArguments(args);
        return f;
    }

    private void bindViews() {
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }

    private void loadArguments() {
        category = getArguments().getString("category");
        type = getArguments().getString("type");
        period = getArguments().getString("period");
        // The ad slot needs both the week period and the ad config's top-week switch.
        if(isWeekPeriod && AdConfig.getInstance().isTopWeekEnabled()){
            headerBook  = new Book();
            headerBook.setId(BookConstants.AD_BOOK_ID);
        }
        presenter = new BookListLoader(this);
        adapter = new SimpleBookAdapter(getActivity(),AdConfig.getInstance().getTopWeek());
        initAdapter(recyclerView, adapter,true,true);
        recyclerView.setRefreshing(true);
        // Item clicks come back to this fragment's onItemClick.
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    @Override
    public void showBooks(List<Book> lists, boolean canLoadMore) {
        // The indicator is hidden before the adapter is touched, so it stops even if the update
        // below throws.
        recyclerView.setRefreshing(false);
        try {
            // On the first page the old rows are dropped and the ad book is put into the incoming
            // list, which must be mutable. With 5 books it goes in at index 2 and becomes the
            // third row. With 2 books it is added as the last row. With 0 books it is not added.
            if (page == 1) {
                adapter.clear();
                if(headerBook != null && lists.size() > 0){
                    if(lists.size() < 3){
                        lists.add(headerBook);
                    }else{
                        lists.add(2,headerBook);
                    }
                }
            }
            // When the loader reports no further pages, the adapter's load-more is stopped.
            if (!canLoadMore) {
                adapter.stopMore();
            }
            adapter.addAll(lists);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showBookElements(List<BookElement> elements, boolean canLoadMore) {

    }

    @Override
    public void onLoadFailed() {
        loaddingError();
        // A failed load-more steps back the raise made in onLoadMore, so the same page is asked
        // for again: if page 3 fails, page becomes 2 and the next load-more requests 3. Page 1 is
        // never lowered.
        if (page > 1) {
            page -= 1;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        firstLoad = true;
        // Only week lists are set up right away; other periods wait for the page to become
        // visible.
        isWeekPeriod = "week".equals(getArguments().getString("period"));
        if(isWeekPeriod){
            loadArguments();
            firstLoad = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // After the page has been hidden once, firstLoad stays false and later visibility changes
        // do not set up again.
        if (isVisibleToUser && firstLoad) {
            loadArguments();
        } else {
            firstLoad = false;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = adapter.getItem(position);
            // Ad and placeholder rows are not real books and open nothing; any other row opens
            // BookDetailActivity with the Book passed in the intent.
            if (!BookConstants.AD_BOOK_ID.equals(book.getId()) &&
                    !BookConstants.PLACEHOLDER_BOOK_ID.equals(book.getId())) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", book);
                AppNavigator.getInstance().startActivity(getActivity(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The page number is raised before the request, and onLoadFailed undoes it if the load
        // fails.
        page += 1;
        presenter.loadBooksByFilter(category, type, period, page);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is null until loadArguments has run, for example for a non-week list that
        // was never shown.
        if (adapter != null) {
            adapter.pauseAds();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh always restarts at page 1, so showBooks clears the list and inserts the ad
        // slot again.
        page = 1;
        presenter.loadBooksByFilter(category, type, period, page);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.resumeAds();
        }
    }

}
