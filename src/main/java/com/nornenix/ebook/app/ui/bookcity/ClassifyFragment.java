/*
 * Shows the book categories as a single list with no page counter, loaded by a ClassifyPresenter
 * that answers through showClassify or showEmpty. Content is set up on the first visible call, or
 * right away when the showCategoryFragment argument is true. The host calls startRefresh after a
 * male/female switch and polls isIdle before it allows one. Tapping a category opens
 * BookListCategoryActivity with that category's name and id.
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
import com.nornenix.ebook.app.adapter.BookClassifyAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bookshelf.sync.ClassifyPresenter;
import com.nornenix.ebook.app.bookshelf.view.BookListView;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class ClassifyFragment extends BaseRVFragment<Classify> implements RecyclerArrayAdapter.OnItemClickListener, BookListView {

    private EasyRecyclerView recyclerView;
    private ClassifyPresenter presenter;
    /**
     * Cleared when a refresh starts and set by either callback, so a failed or empty load still
     * counts as finished.
     */
    private boolean loaded;
    /**
     * Cleared after an immediate load in onActivityCreated, and by any visibility call that does
     * not load.
     */
    private boolean firstLoad = true;
    private void initRecyclerView() {
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }

    private void initContent(){
        presenter = new ClassifyPresenter(this);
        // Created before startRefresh, since onRefresh calls the presenter without a check.
        initAdapter(recyclerView, BookClassifyAdapter.class, true, false);
        startRefresh();
    }

    public void startRefresh(){
        // Does nothing until initContent has built the adapter, and a refresh requested earlier is
        // not remembered.
        if(recyclerView != null && mAdapter != null){
            recyclerView.setRefreshing(true);
        }
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        firstLoad = true;
        try{
            Bundle args = getArguments();
            if(args != null){
                // A missing key reads as false, so only an explicit true loads at once.
                if(args.getBoolean("showCategoryFragment")){
                    initContent();
                    firstLoad = false;
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_classify, container, false);
    }

    @Override
    public void showClassify(List<Classify> data) {
        recyclerView.setRefreshing(false);
        try{
            // Each result replaces every row; a null list leaves the list empty.
            mAdapter.clear();
            if(data != null) {
                mAdapter.addAll(data);
            }
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
        loaded = true;
    }

    public boolean isIdle() {
        // Idle needs a finished load, success or failure, and a refresh frame that is not
        // refreshing.
        return loaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing();
    }

    @Override
    public void showEmpty() {
        loaded = true;
        // An empty answer is shown through loaddingError, the same as a failure.
        loaddingError();
    }

    @Override
    public void showBooks(List<Book> bookArray, boolean more) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        loaded = false;
        // Needs the presenter, so it must not run before initContent; loaded stays false until a
        // callback arrives.
        presenter.loadClassify();
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {

    }

    @Override
    public void onItemClick(int position) {
        try{
            Classify classify = mAdapter.getItem(position);
            if(classify != null) {
                Intent intent = new Intent(getActivity(), BookListCategoryActivity.class);
                intent.putExtra("title", classify.getName());
                intent.putExtra("categoryId", classify.getId());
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
