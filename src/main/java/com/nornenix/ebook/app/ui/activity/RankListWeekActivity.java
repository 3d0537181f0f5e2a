/*
 * Builds a three-tab ranking screen from the intent's "title", "category" and "type" extras. Each
 * tab holds a BookListRecommendFragment2 for the same category and type but a different period:
 * week, month or total. TabPagerAdapter pairs the fragments with the tab titles, and
 * setupWithViewPager links the tabs to the pager.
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
import com.nornenix.ebook.app.ui.bookcity.BookListRecommendFragment2;
import com.nornenix.ebook.app.utils.ParamHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One ranking (extras "title", "category" = man/lady, "type" = hot, commend, collect, vote, new,
 * over) by period: a tab each for the week, the month and all time.
 */
public class RankListWeekActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
        initTopBarOnlyTitle(R.id.activity_rank_list_toolbar, getIntent().getStringExtra("title"));
        TabLayout tabLayout = findViewById(R.id.book_list_tablayout);
        ViewPager viewPager = findViewById(R.id.book_list_viewpager);
        String category = getIntent().getStringExtra("category");
        String type = getIntent().getStringExtra("type");
        // Titles are matched to fragments by index, so this order must stay the same as the period
        // loop below: week, then month, then total.
        String[] titles = {getString(R.string.rank_week_txt), getString(R.string.rank_month_txt), getString(R.string.rank_total_txt)};
        List<Fragment> fragments = new ArrayList<>();
        // The period strings are handed to the fragment as they are. Index 0 ("week") sits under
        // rank_week_txt, and so on.
        for (String period : new String[]{"week", "month", "total"}) {
            fragments.add(BookListRecommendFragment2.newInstance(category, type, period));
        }
        // The limit equals the number of pages (3), so all three fragments stay alive once
        // created. Switching tabs does not rebuild a list or reload it.
        viewPager.setOffscreenPageLimit(fragments.size());
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }
}
