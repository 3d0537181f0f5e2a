/*
 * Hosts the book-city screen: a toolbar with a search action, a pair of male/female toggles, and a
 * four-page ViewPager holding the main, category, ranking and book-list pages in that order. Views
 * are bound in initToolbar and the pages built in initPages, both from onActivityCreated, so the
 * toggles and pager exist only after that. Switching the toggle stores the choice in
 * BookshelfManager and asks every page to refresh, but only when the visible page reports it is
 * idle. selectCategoryTab may be called before the views exist, in which case showCategory carries
 * the request until initPages.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;

import java.util.ArrayList;
import java.util.List;

public class BookCityFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener{

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String[] titles;
    /**
     * Cleared and refilled in initPages; its order must match titles, since both are indexed by
     * page position.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private TabPagerAdapter adapter;
    private ClassifyFragment categoryFragment;
    private BookCityMainFragment mainFragment;
    private BookCityRankFragment rankFragment;
    private BookElementFragment elementFragment;
    private TextView manTab;
    private TextView womanTab;
    /**
     * Set by selectCategoryTab; when it is true at initPages, the category page gets an argument
     * that makes it load at once, and the pager opens on that page.
     */
    private boolean showCategory;

    private String loadString(int resId){
        return getActivity().getString(resId);
    }
    /**
     * true selects the male toggle and false the female one; exactly one toggle is selected after
     * any call.
     */
    private void setTabSelected(boolean selected){
        if(selected){
            manTab.setSelected(true);
            womanTab.setSelected(false);
        }else{
            womanTab.setSelected(true);
            manTab.setSelected(false);
        }
    }

    private void initToolbar(){
        toolbar = getView().findViewById(R.id.fragment_city_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_book_city);
        toolbar.setOnMenuItemClickListener(this);

        manTab = getView().findViewById(R.id.fragment_city_tab_man);
        womanTab = getView().findViewById(R.id.fragment_city_tab_woman);

        manTab.setOnClickListener(tabClickListener);
        womanTab.setOnClickListener(tabClickListener);

        tabLayout = getView().findViewById(R.id.fragment_city_tablayout);
        viewPager = getView().findViewById(R.id.fragment_city_viewPager);
        // With four pages, a limit of 4 means no page is destroyed for being off screen.
        viewPager.setOffscreenPageLimit(4);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The main page is told it is visible only while position 0 is selected.
                if(mainFragment != null){
                    if(position == 0){
                        mainFragment.setPageVisible(true);
                    }else{
                        mainFragment.setPageVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initPages(){

        titles = new String[]{
                loadString(R.string.main_tab_book_city_main_txt),
                loadString(R.string.main_tab_book_city_category_txt),
                loadString(R.string.main_tab_book_city_rank_txt),
                loadString(R.string.main_tab_book_city_element_txt)
        };

        // Cleared first so that a repeated onActivityCreated on the same instance rebuilds four
        // pages instead of appending four more.
        fragments.clear();
        mainFragment = new BookCityMainFragment();
        fragments.add(mainFragment);

        categoryFragment = new ClassifyFragment();
        if(showCategory){
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCategoryFragment", showCategory);
            categoryFragment.setArguments(bundle);
        }
        fragments.add(categoryFragment);

        rankFragment = new BookCityRankFragment();
        fragments.add(rankFragment);

        elementFragment = new BookElementFragment();
        fragments.add(elementFragment);

        // The toggles start from the choice already stored in BookshelfManager.
        setTabSelected(BookshelfManager.getInstance().isMaleSelected());

        adapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout, titles, fragments);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);

        if(showCategory){
            selectCategoryTab();
        }
    }

    /**
     * Index 1 is the category page. If the pager is not built yet, only the flag is kept, and
     * initPages applies it later.
     */
    public void selectCategoryTab(){
        showCategory = true;
        if(viewPager != null){
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        initPages();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city, container, false);
    }

    DebouncedClickListener tabClickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            // A click on the toggle that is already selected does nothing, so it triggers no
            // refresh.
            if((view.getId() == R.id.fragment_city_tab_man && manTab.isSelected())
                    ||(view.getId() == R.id.fragment_city_tab_woman && womanTab.isSelected())){
                return;
            }
            // switch only once the visible page has finished loading
            boolean flag;
            int index = viewPager.getCurrentItem();
            if(index == 0) {
                flag = mainFragment != null && mainFragment.isIdle();
            }else if(index == 1) {
                flag = categoryFragment != null && categoryFragment.isIdle();
            }else if(index == 2) {
                flag = rankFragment != null && rankFragment.isIdle();
            }else {
                // Index 3 is the book-list page; any index outside 0 to 3 counts as idle.
                flag = index != 3 || (elementFragment != null && elementFragment.isIdle());
            }
            // When the visible page is not idle, the click is dropped, and neither the toggle nor
            // the stored choice changes. Otherwise every page is refreshed; the book-list page
            // only has its sub-lists flagged for a forced refresh through refreshAll.
            if(flag){
                switch(view.getId()){
                    case R.id.fragment_city_tab_man:setTabSelected(true);BookshelfManager.getInstance().setMaleSelected(true);break;
                    case R.id.fragment_city_tab_woman:setTabSelected(false);BookshelfManager.getInstance().setMaleSelected(false);break;
                    default:;
                }
                if(mainFragment != null){
                    mainFragment.startRefresh();
                }
                if(categoryFragment != null){
                    categoryFragment.startRefresh();
                }
                if(rankFragment != null){
                    rankFragment.startRefresh();
                }
                if(elementFragment != null){
                    elementFragment.refreshAll();
                }
            }
        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()){
            case R.id.book_city_action_search:ImmersiveHelper.openSearch(getContext());break;
            default:;
        }
        // The result comes from the base onOptionsItemSelected, even after the search action has
        // been handled.
        return super.onOptionsItemSelected(item);
    }
}
