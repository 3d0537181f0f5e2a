/*
 * Shows one paged feed of book lists, chosen by a type argument, through a BookListLoader that
 * answers via showBookElements or onLoadFailed. The "new" feed sets up as soon as its view exists;
 * the others wait for their first visible call. initContent builds the loader and adapter. After
 * that, onRefresh and onLoadMore request pages and share the page counter that decides between
 * replacing and appending. loaded and the refresh indicator together let the host ask isIdle
 * before a reload.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ElementBookAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bookshelf.sync.BookListLoader;
import com.nornenix.ebook.app.bookshelf.view.BookListView2;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookListRecommendFragment extends BaseRVFragment<BookElement> implements BookListView2 {

    private EasyRecyclerView recyclerView;
    private BookListLoader presenter;

    private int page = 1;
    private String type;
    /**
     * False while a refresh is outstanding and true once it succeeds or fails. It starts false, so
     * isIdle is false before the first result.
     */
    private boolean loaded;
    /**
     * Set by refreshAll through setForceRefresh(true), which reloads the first page; cleared by a
     * successful result. The list shows its own refresh indicator, so no load asks the loader for
     * its loading call (a null list).
     */
    private boolean forceRefresh;
    private boolean firstLoad = true;

    public static BookListRecommendFragment newInstance(String type) {
        BookListRecommendFragment fragment = new BookListRecommendFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initRecyclerView() {
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }

    private void initContent(){
        presenter = new BookListLoader(this);
        initAdapter(recyclerView, new ElementBookAdapter(getActivity(), type), true, true);
        // setForceRefresh turns the refresh indicator on whatever its argument, so this call is
        // what starts the indicator for the first load once the adapter exists.
        setForceRefresh(false);
        mAdapter.setOnItemClickListener(this);
    }

    public void setForceRefresh(boolean forceRefresh){
        this.forceRefresh = forceRefresh;
        // Before initContent there is no adapter, so only the flag changes and the list is left
        // alone.
        if(recyclerView != null && mAdapter != null){
            recyclerView.setRefreshing(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
        firstLoad = true;
        type = getArguments().getString("type");
        // "new" is the first page in the host's pager, so it sets up without waiting for
        // visibility.
        if("new".equals(type)){
            initContent();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void showBooks(List<Book> data, boolean more) {

    }

    @Override
    public void showBookElements(List<BookElement> data, boolean more) {
        try{
            recyclerView.setRefreshing(false);
            // A first page replaces the current rows; later pages are appended.
            if(page == 1){
                mAdapter.clear();
                recyclerView.setRefreshing(false);
            }
            if(!more) {
                mAdapter.stopMore();
            }
            // A null result adds nothing but still marks the feed as loaded.
            if(data != null) {
                mAdapter.addAll(data);
            }
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
        // Set after the try, so an exception while filling the adapter still marks the feed as
        // loaded.
        loaded = true;
        forceRefresh = false;
    }

    @Override
    public void onLoadFailed() {
        loaded = true;
        loaddingError();
        // Example: a failure on page 4 drops the counter to 3, so the next load-more asks for page
        // 4 again.
        if (page > 1) {
            page--;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try{
            loaded = false;
            page = 1;
            // Before initContent there is no loader, so a refresh only resets loaded and page.
            if(presenter != null) {
                presenter.loadElements(type, page, false);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public boolean isIdle() {
        // Needs the bound view, since recyclerView is read without a check.
        return loaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        try{
            page ++;
            if(presenter != null) {
                presenter.loadElements(type, page, false);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {

    }

    @Override
    public void onItemClick(int position) {
        try{
            BookElement element = mAdapter.getItem(position);
            // The whole BookElement goes into the intent under "bookElement".
            if(element != null) {
                Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
                intent.putExtra("bookElement", element);
                AppNavigator.getInstance().startActivity(getActivity(), intent);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && firstLoad){
            initContent();
        }else{
            firstLoad = false;
        }
    }
}
