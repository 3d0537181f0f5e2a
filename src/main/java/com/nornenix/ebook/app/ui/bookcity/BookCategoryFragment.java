/*
 * Shows one page-by-page list of books for a category and list type, fetched by a BookListLoader
 * that answers through showBooks or onLoadFailed. A "hot" list loads as soon as its activity is
 * created, and any other type waits for setUserVisibleHint to report it visible. loadBooks builds
 * the loader and adapter. After that, onRefresh and onLoadMore request pages, and the shared page
 * counter tells showBooks whether to replace the rows or append to them. Hot lists may get an ad
 * entry spliced into the first page.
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
import com.nornenix.ebook.app.adapter.BookCategoryAdapter;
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

public class BookCategoryFragment extends BaseRVFragment<Book> implements BookListView2 {

    /**
     * Created in loadBooks; onRefresh and onLoadMore call it without a check, so loadBooks must
     * have run first.
     */
    private BookListLoader presenter;
    private int page = 1;
    private String categoryId;
    private boolean firstLoad = true;
    private String type;
    private boolean isHotList;
    /**
     * Non-null only on hot lists with the category-list ad enabled; it is a bare Book holding just
     * the ad id, which onItemClick skips.
     */
    private Book specialBook;

    public static BookCategoryFragment newInstance(String category, String type) {
        BookCategoryFragment fragment = new BookCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryId", category);
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected EasyRecyclerView recyclerView;

    private void initRecyclerView() {
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }

    private void loadBooks(){
        categoryId = getArguments().getString("categoryId");
        type = getArguments().getString("type");
        // isHotList must already be set here, which onActivityCreated does before it calls this
        // method.
        if(isHotList && AdConfig.getInstance().isCategoryListEnabled()){
            specialBook = new Book();
            specialBook.setId(BookConstants.AD_BOOK_ID);
        }
        presenter = new BookListLoader(this);
        initAdapter(recyclerView, BookCategoryAdapter.class, true, true);
        recyclerView.setRefreshing(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        firstLoad = true;
        isHotList = "hot".equals(getArguments().getString("type"));
        if(isHotList){
            loadBooks();
            firstLoad = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_category, container, false);
    }

    @Override
    public void showBooks(List<Book> data, boolean more) {
        recyclerView.setRefreshing(false);
        try{
            if(page == 1){
                mAdapter.clear();
                // the placeholder entry goes third, or last on short lists
                if(specialBook != null && data.size()>0){
                    if(data.size() < 3) {
                        data.add(specialBook);
                    }else {
                        data.add(2, specialBook);
                    }
                }
            }
            if(!more) {
                mAdapter.stopMore();
            }
            mAdapter.addAll(data);
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void showBookElements(List<BookElement> bookListArray, boolean more) {

    }

    @Override
    public void onLoadFailed() {
        loaddingError();
        // Example: a failure on page 3 resets to 2, so the next onLoadMore requests page 3 again.
        if (page > 1) {
            page--;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts at page 1, so showBooks clears the adapter before adding the
        // result.
        page = 1;
        presenter.loadBooks(categoryId, type, page);
    }

    @Override
    public void onLoadMore() {
        // The counter advances before the request, and onLoadFailed steps it back if that page
        // fails.
        page ++;
        presenter.loadBooks(categoryId, type, page);
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {

    }

    @Override
    public void onItemClick(int position) {
        try{
            Book book = mAdapter.getItem(position);
            // Rows with the ad or placeholder id open nothing; a null row throws inside the try
            // and is only logged.
            if(!BookConstants.AD_BOOK_ID.equals(book.getId()) && !BookConstants.PLACEHOLDER_BOOK_ID.equals(book.getId())) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", book);
                AppNavigator.getInstance().startActivity(getActivity(), intent);
            }
        }catch(Exception e){e.printStackTrace();}
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Once a call clears firstLoad, only onActivityCreated sets it again, so from then on
        // visibility no longer triggers loadBooks.
        if(isVisibleToUser && firstLoad){
           loadBooks();
        }else{
            firstLoad = false;
        }
    }
}
