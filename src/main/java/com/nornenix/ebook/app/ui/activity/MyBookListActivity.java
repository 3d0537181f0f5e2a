/*
 * Shows the user's own book lists in three tabs (released, drafts and followed), each a
 * BookListFragment keyed by a type string, and keeps the local BookElement table in step with the
 * server. On first entry, and when the toolbar sync item is chosen at most once per five minutes,
 * a task on FifoTaskScheduler fetches the personal list, rewrites the table and records the sync
 * time. View work from those tasks is posted back with runOnUiThread. The ViewPager gets its
 * adapter only after the first-entry task ends. Creating a list returns with request code 11000
 * and refreshes the released and draft tabs.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.bookcity.BookListFragment;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class MyBookListActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout loadingLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Filled in loadTabData in the same order as fragments: release, draft, collect.
     */
    private String[] titles;
    /**
     * Filled once in loadTabData, in tab order, and handed to the pager adapter in setupViewPager.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * The three tab fragments are kept so single tabs can be refreshed after a sync or an edit;
     * they stay null until loadTabData runs.
     */
    private BookListFragment releaseFragment;
    private BookListFragment draftFragment;
    private BookListFragment collectFragment;

    /**
     * 初始化
     */
    private void initViews() {

        initTopBarOnlyTitle(R.id.activity_my_booklist_toolbar, R.string.element_my_element_txt);
        tabLayout = findViewById(R.id.activity_my_booklist_tablayout);
        viewPager = findViewById(R.id.activity_my_booklist_viewpager);
        // With three tabs, a limit of 3 keeps every tab's fragment alive while switching, so no
        // list is rebuilt on a tab change.
        viewPager.setOffscreenPageLimit(3);

        // loading settings
        loadingLayout = findViewById(R.id.loading_layout);

        // 集合创建
        findViewById(R.id.my_booklist_create_bt).setOnClickListener(this);
    }

    /**
     * 设置loading的显示隐藏
     */
    private void setLoadingVisibility(final int visibility) {
        // Callers run on the FifoTaskScheduler worker, and views may only be changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * 加载tab数据
     */
    private void loadTabData() {

        // 标题
        titles = new String[]{
                ResourceUtils.getString(this, R.string.element_my_booklist_release_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_draft_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_collect_txt)
        };

        // 正在发布
        releaseFragment = BookListFragment.newInstance("my_release");
        fragments.add(releaseFragment);

        // 草稿箱
        draftFragment = BookListFragment.newInstance("my_draftBox");
        // syncDataFromServer never sets the my_draftBox type, so a server sync adds no rows to
        // this tab.
        fragments.add(draftFragment);

        // 关注列表
        collectFragment = BookListFragment.newInstance("my_collect");
        fragments.add(collectFragment);

        // The first sync and the pager setup run as one queued task, so the fragments are attached
        // only after any first-time download has been stored.
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // 第一次进入列表时从服务器同步列表数据
                if (!PreferenceHelper.getInstance().getBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", false)) {
                    setLoadingVisibility(View.VISIBLE);

                    // 请求服务器数据
                    syncDataFromServer();

                    setLoadingVisibility(View.GONE);
                }

                // setupViewPager touches views and the fragment manager, so it is moved back to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViewPager();
                    }
                });
            }
        });
    }

    /**
     * setup viewpager
     */
    private void setupViewPager() {
        // Needs titles and fragments from loadTabData; calling it earlier would give the adapter
        // empty data.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    /**
     * 同步列表
     */
    private void syncBookList() {
        // Unlike the first-entry path, this always calls the server; afterwards only the release
        // and collect tabs are refreshed, since those are the two types the sync writes.
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.VISIBLE);

                syncDataFromServer();

                setLoadingVisibility(View.GONE);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 刷新正在发布列表
                        if (releaseFragment != null) {
                            releaseFragment.refresh();
                        }

                        // 刷新我的收藏
                        if (collectFragment != null) {
                            collectFragment.refresh();
                        }

                        // Shown even when the request returned null or storing failed, because
                        // syncDataFromServer catches its own errors.
                        ToastUtils.show(MyBookListActivity.this, R.string.mybooklist_sync_finish_txt);
                    }
                });
            }
        });
    }

    /**
     * 数据同步
     */
    private void syncDataFromServer() {
        // A null result skips the database step, leaving the table and the first-sync flag
        // untouched.
        JSONObject JObject = HttpHelper.requestJson(ServerUrls.getPersonalListUrl());
        if (null != JObject) {
            JSONObject dataJObject = JObject.optJSONObject("data");
            // All rows are deleted before parsing, inside one transaction, so the table holds only
            // what this response carries once the whole response is stored. If "data" is missing,
            // the first optJSONArray call throws, the old rows stay, and the first-sync flag stays
            // unset.
            SQLiteDatabase db = Connector.getDatabase();
            db.beginTransaction();
            try {
                // delete all and update
                DataSupport.deleteAll(BookElement.class);

                // release
                List<BookElement> bookElements = GsonDataHelper.formClassListToBookElement(dataJObject.optJSONArray("pub"));
                if (null != bookElements) {
                    for (BookElement bookList : bookElements) {
                        // The type string decides which tab's fragment lists the row.
                        bookList.setType("my_release");
                    }

                    // 排序
                    Collections.sort(bookElements);
                    // Rows are sorted by BookElement's own ordering before saveAll, so they are
                    // inserted in that order.
                    DataSupport.saveAll(bookElements);
                }

                // collect
                List<BookElement> collectElements = GsonDataHelper.formClassListToBookElement(dataJObject.optJSONArray("col"));
                if (null != collectElements) {
                    for (BookElement bookList : collectElements) {
                        bookList.setType("my_collect");
                    }

                    // 排序
                    Collections.sort(collectElements);
                    DataSupport.saveAll(collectElements);
                }

                // If any save above throws, the catch skips both this line and the flag, and
                // endTransaction then rolls back the deleteAll as well.
                db.setTransactionSuccessful();
                PreferenceHelper.getInstance().putBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Stamped whether or not the request or storage worked, so a failed sync also starts the
        // five-minute wait checked in onItemMenuSelected.
        SampleApplicationLike.getAppClient().bookListSyncTime = System.currentTimeMillis();
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onEventCallback(ParamHolder event) {
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt: // 同步

                // 两次请求的间隔时间 五分钟
                if ((System.currentTimeMillis() - SampleApplicationLike.getAppClient().bookListSyncTime) > 300000L) {
                    syncBookList();
                } else {
                    ToastUtils.show(this, R.string.mybooklist_sync_timeout_txt);
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 隐藏搜索按钮
        menu.findItem(R.id.action_search).setVisible(false);

        // 同步按钮
        MenuItem itemRead = menu.findItem(R.id.search_activity_toolbar_search_bt);
        itemRead.setTitle(ResourceUtils.getString(this, R.string.mybooklist_sync_txt));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11000 is the request code used in onClick; only a successful result refreshes, and the
        // collect tab is left as is.
        if (11000 == requestCode
                && Activity.RESULT_OK == resultCode) { // 书单信息 创建、修改成功

            // 刷新正在发布
            if (null != releaseFragment) {
                releaseFragment.refresh();
            }

            // 刷新草稿箱
            if (null != draftFragment) {
                draftFragment.refresh();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_booklist);
        // initViews must run first, because the task queued in loadTabData uses loadingLayout,
        // tabLayout and viewPager.
        initViews();
        loadTabData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_booklist_create_bt: // 去创建
                startActivityForResult(new Intent(this, CreateBookListActivity.class), 11000);
                break;
        }
    }
}
