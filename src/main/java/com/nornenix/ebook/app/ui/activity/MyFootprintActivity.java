/*
 * Lists the user's reading footprints and opens a book's detail screen from one. LocalDataLoader
 * loads the list and hands it back through showFootprints, this activity acting as its ShelfView.
 * When footprint ads are enabled, a placeholder footprint with novel id BookConstants.NO_NOVEL_ID
 * is put in as the second row, and clicks on it are ignored. The shared toolbar menu's second item
 * is retitled as a clear button that empties the store after confirmation, and ad display follows
 * onResume and onPause.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.adapter.MyFootprintAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.bookshelf.sync.LocalDataLoader;
import com.nornenix.ebook.app.bookshelf.view.ShelfView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * 我的足迹
 */
public class MyFootprintActivity extends BaseRVActivity<Footprint> implements ShelfView {

    private EasyRecyclerView recyclerView;
    private MyFootprintAdapter footprintAdapter;
    private LocalDataLoader presenter;
    /**
     * Null when footprint ads are disabled; the same object is reused on every load.
     */
    private Footprint adFootprint;

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.my_footprint_actionbar, R.string.my_footprint_title_txt);
        recyclerView = findViewById(R.id.easy_recyclerview);

        if (AdConfig.getInstance().isFootprintEnabled()) {
            adFootprint = new Footprint();
            adFootprint.setNovelId(BookConstants.NO_NOVEL_ID);
        }
    }

    private void setupContent() {
        presenter = new LocalDataLoader(this);
        footprintAdapter = new MyFootprintAdapter(this);
        initAdapter(recyclerView, footprintAdapter, false, false);

        // 加载足迹列表
        presenter.loadLocalList();

        footprintAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footprint);

        initViews();
        setupContent();
    }

    @Override
    public void showFootprints(List<Footprint> footprints) {
        // add(1, ...) needs at least one element: [A, B, C] becomes [A, ad, B, C], [A] becomes [A,
        // ad], and an empty list gets no ad. The list passed in is itself changed.
        if (null != footprints
                && footprints.size() > 0
                && null != adFootprint) {
            footprints.add(1, adFootprint);
        }

        // Clearing first makes a reload replace the rows rather than append them, so the reused ad
        // object shows only once.
        footprintAdapter.clear();
        footprintAdapter.addAll(footprints);
        footprintAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onEventCallback(ParamHolder event) {
    }

    @Override
    public void onItemClick(int position) {
        Footprint footprint = footprintAdapter.getItem(position);
        // The placeholder row carries no book, so it opens nothing.
        if (!BookConstants.NO_NOVEL_ID.equals(footprint.getNovelId())) {

            // The Book is built only from the stored footprint fields, with the novel id as its
            // id, so the detail screen starts from local data.
            Book book = new Book();

            book.setName(footprint.getName());
            book.setAuthor(footprint.getAuthor());
            book.setCName(footprint.getCategory());
            book.setDesc(footprint.getContent());
            book.setImg(footprint.getIcon());
            book.setId(footprint.getNovelId());

            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppNavigator.getInstance().startActivity(this, intent);
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.search_activity_toolbar_search_bt://清除

                showTipDialog(this, ResourceUtils.getString(this, R.string.my_footprint_clear_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Both the stored and the shown lists are emptied here; nothing is
                        // reloaded.
                        presenter.clearFootprints();
                        footprintAdapter.clear();
                        footprintAdapter.notifyDataSetChanged();
                    }
                });

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 隐藏搜索按钮
        menu.findItem(R.id.action_search).setVisible(false);

        // 清除按钮
        MenuItem itemRead = menu.findItem(R.id.search_activity_toolbar_search_bt);
        itemRead.setTitle(ResourceUtils.getString(this, R.string.tips_clear_txt));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        footprintAdapter.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();

        footprintAdapter.pauseAd();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ad display is tied to the visible lifecycle: shown in onResume, paused in onPause.
        footprintAdapter.showAd();
    }
}
