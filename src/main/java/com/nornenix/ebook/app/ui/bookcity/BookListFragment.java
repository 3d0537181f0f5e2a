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
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * My book lists of one kind ("my_release", "my_draftBox" or "my_collect"), as the local tables
 * hold them (BookListLoader); refresh() reads them again. A draft opens for editing, the others
 * their detail.
 */
public class BookListFragment extends BaseRVFragment<BookElement> implements BookListView2 {
    private BookListLoader loader;
    private String type;

    public static BookListFragment newInstance(String type) {
        BookListFragment fragment = new BookListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        type = getArguments().getString("type");
        loader = new BookListLoader(this);
        initAdapter((EasyRecyclerView) view.findViewById(R.id.easy_recyclerview), new ElementBookAdapter(getActivity(), type), true, false);
        refresh();
    }

    public void refresh() {
        if (loader != null) {
            loader.loadBookElements(type);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void showBookElements(List<BookElement> elements, boolean hasNext) {
        if (elements != null) {
            mRecyclerView.setRefreshing(false);
            mAdapter.clear();
            mAdapter.addAll(elements);
        }
    }

    @Override
    public void showBooks(List<Book> books, boolean hasNext) {
    }

    @Override
    public void onLoadFailed() {
        loaddingError();
    }

    @Override
    public void onItemClick(int position) {
        BookElement element = mAdapter.getItem(position);
        if ("my_draftBox".equals(type)) {
            // the screen's own request code, so that it refreshes its tabs
            getActivity().startActivityForResult(new Intent(getActivity(), CreateBookListActivity.class).putExtra("bookListId", element.getListId()), 11000);
        } else {
            AppNavigator.getInstance().startActivity(getActivity(), new Intent(getActivity(), BookListDetailActivity.class).putExtra("bookElement", element));
        }
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }
}
