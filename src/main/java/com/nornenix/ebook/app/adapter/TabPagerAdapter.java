/*
 * Pages a fixed list of fragments in a ViewPager and supplies the tab titles, asking chapter list
 * and bookmark pages for their own.
 */
package com.nornenix.ebook.app.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nornenix.ebook.app.ui.bookcity.BookMarkFragment;
import com.nornenix.ebook.app.ui.bookcity.ChapterListFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * fragment
     */
    private List<Fragment> fragments;
    private String[] titles;

    public TabPagerAdapter(FragmentManager fm, TabLayout tab, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
        // Adds one empty tab per title, so the tab count follows titles rather than fragments.
        if(tab != null && this.titles != null){
            for(String str:this.titles){
                tab.addTab(tab.newTab());
            }
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Defers to FragmentStatePagerAdapter, whose default treats every page as unchanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // Chapter list and bookmark pages report their own titles; any other page uses titles at
        // the same position, so titles must cover those positions.
        Fragment fragment = fragments.get(position);
        if (fragment instanceof ChapterListFragment) {
            title = ((ChapterListFragment)fragment).getCatalogueTitle();
        } else if (fragment instanceof BookMarkFragment) {
            title = ((BookMarkFragment) fragment).getTitle();
        } else {
            title = titles[position];
        }
        return title;
    }

}
