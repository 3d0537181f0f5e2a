/*
 * Shows one category's books in four swipeable tabs. Each tab holds a BookCategoryFragment for the
 * same category id, with a different sort key: hot, new, vote or over. Titles and fragments are
 * built in matching order and handed together to a TabPagerAdapter, which the ViewPager and
 * TabLayout then share.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.bookcity.BookCategoryFragment;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类书籍列表，按热门/最新/评分/完结分页显示
 */

public class BookListCategoryActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String[] titles;
    private List<Fragment> fragments = new ArrayList<>();

    private void initViews(){
        initTopBarOnlyTitle(R.id.activity_rank_list_toolbar,getIntent().getStringExtra("title"));
        tabLayout = findViewById(R.id.book_list_tablayout);
        viewPager = findViewById(R.id.book_list_viewpager);
        // With four pages, a limit of 4 keeps every tab's fragment alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(4);
    }

    private void initData(){
        // Title i labels fragment i, so this order must match the add order below: the grade title
        // goes with "vote" and the finish title with "over".
        titles = new String[]{
                ResourceUtils.getString(this, R.string.rank_hot_txt),
                ResourceUtils.getString(this, R.string.rank_new_txt),
                ResourceUtils.getString(this, R.string.rank_grade_txt),
                ResourceUtils.getString(this, R.string.rank_finish_txt)
        };
        // This is null if the caller omits it, and it is passed unchanged to all four fragments.
        String categoryId = getIntent().getStringExtra("categoryId");
        fragments.add(BookCategoryFragment.newInstance(categoryId,"hot"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"new"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"vote"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"over"));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),tabLayout,titles,fragments);
        viewPager.setAdapter(pagerAdapter);
        // Links tab taps to page changes and swipes to tab highlighting; the tabs are then filled
        // from the adapter's titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    protected int getToolBarMenuView() {
        return 10;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menuItem) {

    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);

        // initViews runs first because initData needs tabLayout and viewPager to be set.
        initViews();
        initData();
    }

}
