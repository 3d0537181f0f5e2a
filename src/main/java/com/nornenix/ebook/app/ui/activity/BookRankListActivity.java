/*
 * Shows a paged list of books for the Classify passed in the launching intent, and opens a book's
 * detail screen when a row is tapped. A refresh resets currentPage to 1 and a load-more advances
 * it; each then asks the presenter for that page. The presenter answers through showBooks or
 * showEmpty, which read the same currentPage to decide whether to replace or append rows and
 * whether to undo a failed page advance.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookClassifyListAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bookshelf.sync.ClassifyPresenter;
import com.nornenix.ebook.app.bookshelf.view.BookListView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookRankListActivity extends BaseRVActivity<Book>
		implements BookListView {

	private EasyRecyclerView recyclerView;

	private ClassifyPresenter presenter;
	private Classify classify;

	/**
	 * 1-based page index shared by the load calls and the result callbacks, so it must still hold
	 * the requested page when the result arrives.
	 */
	protected int currentPage = 1;

	private void initView() {
		initTopBarOnlyTitle(R.id.book_list_actionbar, classify.getName());
		recyclerView = findViewById(R.id.easy_recyclerview);
	}

	private void initList() {
		// Created before the adapter is set up, because both onRefresh and onLoadMore dereference
		// it.
		presenter = new ClassifyPresenter(this);
		initAdapter(recyclerView, BookClassifyListAdapter.class, true, true);
		recyclerView.setRefreshing(true);
		mAdapter.setOnItemClickListener(this);
	}

	@Override
	protected int getToolBarMenuView() {
		return 10;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);
		// Read before initView, which dereferences classify for the title, so the intent must
		// carry a Classify under this key.
		classify = (Classify) getIntent().getSerializableExtra("Classify");
		initView();
		initList();
	}

	@Override
	protected void onEventCallback(ParamHolder paramHolder) {

	}

	@Override
	public void onItemClick(int position) {
		Intent intent = new Intent(BookRankListActivity.this, BookDetailActivity.class);
		intent.putExtra("book", mAdapter.getItem(position));
		AppNavigator.getInstance().startActivity(this, intent);
	}

	@Override
	protected void onItemMenuSelected(MenuItem m) {

	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
		currentPage++;
		presenter.loadBooks(classify, currentPage);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		currentPage = 1;
		presenter.loadBooks(classify, currentPage);
	}

	@Override
	public void showClassify(List<Classify> classifies) {

	}

	@Override
	public void showBooks(List<Book> bookList, boolean canLoadMore) {
		recyclerView.setRefreshing(false);
		try {
			// Page 1 replaces the whole list, and any later page is appended to it.
			if (currentPage == 1) {
				mAdapter.clear();
			}
			// When the presenter reports no further pages, stopMore is called before the last rows
			// are added.
			if (!canLoadMore) {
				mAdapter.stopMore();
			}
			mAdapter.addAll(bookList);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showEmpty() {
		try {
			loaddingError();
			// Rolls back the advance made by onLoadMore. After a failed page 3 the counter returns
			// to 2, so the next load-more requests page 3 again; page 1 is never lowered.
			if (currentPage > 1) {
				currentPage--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
