/*
 * Shows book lists as a second, nested ViewPager of four BookListRecommendFragment pages, typed
 * "new", "hot", "collect" and "commend". The pager is bound in onActivityCreated, but the pages
 * themselves are built only the first time setUserVisibleHint reports this fragment visible. The
 * host screen polls isIdle before a male/female switch and then calls refreshAll. A menu button
 * opens a CreateMenuDialog whose clicks start CreateBookListActivity or MyBookListActivity, or the
 * login screen when no user is logged in.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.CreateMenuDialog;

import java.util.ArrayList;
import java.util.List;

public class BookElementFragment extends BaseFragment implements View.OnClickListener{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String[] titles;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private TabPagerAdapter adapter;
    /**
     * Decides whether the next visible call builds the tabs; any call that does not build them
     * clears it, and only onActivityCreated sets it again.
     */
    private boolean firstVisit = true;

    private BookListRecommendFragment newFragment;
    private BookListRecommendFragment hotFragment;
    private BookListRecommendFragment collectFragment;
    private BookListRecommendFragment recommendFragment;

    private String loadString(int resId){
        return getActivity().getString(resId);
    }

    private void initViews(){
        tabLayout = getView().findViewById(R.id.fragment_city_element_tablayout);
        viewPager = getView().findViewById(R.id.fragment_city_element_viewPager);
        // Four pages with a limit of 4 keep every sub-list alive while off screen.
        viewPager.setOffscreenPageLimit(4);
        getView().findViewById(R.id.fragment_element_menu_bt).setOnClickListener(this);
    }

    /**
     * Clearing first means a second build leaves four pages, not eight.
     */
    private void initTabs(){
        fragments.clear();
        titles = new String[]{
                loadString(R.string.book_element_new_txt),
                loadString(R.string.book_element_hot_txt),
                loadString(R.string.book_element_collect_txt),
                loadString(R.string.book_element_recommend_txt)
        };

        // The type string is handed to each sub-list, which uses it for its loader requests and
        // its adapter.
        newFragment = BookListRecommendFragment.newInstance("new");
        fragments.add(newFragment);

        hotFragment = BookListRecommendFragment.newInstance("hot");
        fragments.add(hotFragment);

        collectFragment = BookListRecommendFragment.newInstance("collect");
        fragments.add(collectFragment);

        recommendFragment = BookListRecommendFragment.newInstance("commend");
        fragments.add(recommendFragment);

        // titles and fragments share indices, so each title labels the page at the same position.
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout, titles, fragments);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
    }

    /**
     * Answers for the visible sub-list only. Before initTabs has run, all four fields are null, so
     * it returns false and the host ignores toggle clicks. Example: current item 1, with
     * hotFragment loaded and not refreshing, gives true.
     */
    public boolean isIdle() {
        int index = viewPager.getCurrentItem();
        boolean flag = false;
        if(index == 0 && newFragment != null){
            flag = newFragment.isIdle();
        }else if(index == 1 && hotFragment != null){
            flag = hotFragment.isIdle();
        }else if(index == 2 && collectFragment != null){
            flag = collectFragment.isIdle();
        }else if(index == 3 && recommendFragment != null){
            flag = recommendFragment.isIdle();
        }
        return flag;
    }

    /**
     * Fields that are still null before initTabs are skipped. Each sub-list records the flag and
     * shows its refresh indicator only if its own list is already set up.
     */
    public void refreshAll(){
        if(newFragment != null){
            newFragment.setForceRefresh(true);
        }
        if(hotFragment != null){
            hotFragment.setForceRefresh(true);
        }
        if(collectFragment != null){
            collectFragment.setForceRefresh(true);
        }
        if(recommendFragment != null){
            recommendFragment.setForceRefresh(true);
        }
    }

    @Override
    protected void onEventCallback(ParamHolder holder) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        firstVisit = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_element, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser && firstVisit){
            initTabs();
        }else{
            firstVisit = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.fragment_element_menu_bt:new CreateMenuDialog(getActivity(), menuListener).show();break;
            default:;
        }
    }

    private DebouncedClickListener menuListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            try{
                // Without a logged-in user, every click leads to the login screen, whichever view
                // was pressed.
                if(!UserManager.getInstance().isLoggedIn()){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                }else{
                    // The clicked view's id picks the screen to open; any other id does nothing.
                    switch(view.getId()){
                        case R.id.dialog_element_create_bt:
                            Intent intent = new Intent(getActivity(), CreateBookListActivity.class);
                            AppNavigator.getInstance().startActivity(getActivity(), intent);
                            break;
                        case R.id.dialog_element_my_bt:
                            intent = new Intent(getActivity(), MyBookListActivity.class);
                            AppNavigator.getInstance().startActivity(getActivity(), intent);
                            break;
                        default:;
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }
    };
}
