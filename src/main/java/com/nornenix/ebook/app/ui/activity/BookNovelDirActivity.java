/*
 * Shows the chapter list of the Book passed in the intent, in a ViewPager holding one
 * ChapterListFragment that also receives readChapterId. The action-bar button alternates between
 * scrolling the list to one edge and the other, keeping its state in the view tag and swapping its
 * icon to match. The tab layout is hidden, and a refresh_bookmark_tablayout event asks the
 * fragment to reload its catalogue title.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.bookcity.ChapterListFragment;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;

import java.util.ArrayList;
import java.util.List;

public class BookNovelDirActivity extends BaseActivity {


    private Book book;

    private TabPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private List<Fragment> fragments = new ArrayList<>();

    private ChapterListFragment dirFragment;

    private ImageView collectionButton;

    private String readChapterId;

    /**
     * Needs viewPager from initViews, so onCreate calls initViews first. The fragment is the only
     * page, at index 0, which the toggle casts back to ChapterListFragment.
     */
    private void setupPager() {
        dirFragment = new ChapterListFragment();
        dirFragment.setBookInfo(true, book, readChapterId);
        fragments.add(dirFragment);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initViews() {
        findViewById(R.id.novel_dirs_tab_layout).setVisibility(View.GONE);
        TextView titleTxt = findViewById(R.id.novel_dirs_title_txt);
        String bookName = "";
        // Falls back to an empty title when no Book extra was passed.
        if (book != null) {
            bookName = book.getName();
        }
        titleTxt.setText(bookName);
        collectionButton=findViewById(R.id.novel_dirs_actionbar_collection);
        viewPager = findViewById(R.id.novel_dirs_view_pager);
        collectionButton.setImageResource(R.drawable.reader_category);
        // The tag starts as "bottom" with the plain category icon, and the click handler reads it
        // to choose which edge to scroll to.
        collectionButton.setTag("bottom");
        collectionButton.setOnClickListener(clickListener);
        findViewById(R.id.novel_dirs_back_image).setOnClickListener(clickListener);
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.novel_dirs_back_image:
                    scrollToFinishActivity();
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    try {
                        // The first tap sees "bottom", scrolls with edge 1, shows the ascending
                        // icon and stores "top". The next tap scrolls with edge 0 and restores
                        // "bottom", so taps alternate.
                        if (collectionButton.getTag().equals("top")) {
                            ((ChapterListFragment) fragments.get(0)).scrollToEdge(0);
                            collectionButton.setImageResource(R.drawable.reader_category);
                            collectionButton.setTag("bottom");
                        } else if (collectionButton.getTag().equals("bottom")) {
                            ((ChapterListFragment) fragments.get(0)).scrollToEdge(1);
                            collectionButton.setImageResource(R.drawable.reader_category_asc);
                            collectionButton.setTag("top");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_dirs);
        Intent intent = getIntent();
        book = (Book)intent.getSerializableExtra("book");
        readChapterId = intent.getStringExtra("readChapterId");
        initViews();
        setupPager();
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        if ("refresh_bookmark_tablayout".equals(paramHolder.getName())) {
            if (dirFragment != null) {
                dirFragment.getCatalogueTitle();
            }
        }
    }

    protected Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any callbacks still posted to handler so none run after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
