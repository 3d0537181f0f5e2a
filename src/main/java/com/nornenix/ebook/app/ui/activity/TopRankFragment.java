/*
 * Builds a ranking screen with two sections, one passing "man" and one passing "lady" to the rank
 * actions, each with fixed category buttons and a "more" list that expands and collapses in place.
 * onCreateView inflates the layout, and onActivityCreated then runs initViews before initAdapters,
 * since the adapters are set on recycler views that initViews looks up. Category buttons go
 * straight to AppActions.openRankListWeek with a sex code and a type code. The "more" buttons load
 * their rank list through AppActions, cache it in manRanks or womanRanks, and later clicks only
 * toggle the section. Each section keeps its own expanded flag, adapter and cached list, and a
 * tapped row opens BookRankListActivity with a Classify built from its Rank.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.MoreRankAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.callback.ListCallback;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.List;

/**
 * Also serves as the toolbar's menu listener, registered in initViews.
 */
public class TopRankFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private NestedScrollView scrollView;

    private ImageView manTagView;
    /**
     * True while the male list shows its rows and the arrow points up; only toggleManList flips
     * it.
     */
    private boolean manExpanded;
    private ProgressWheel manProgress;
    private RecyclerView manRecyclerView;
    private MoreRankAdapter manAdapter;
    /**
     * Cached result of the male load; while it is null or empty, the next "more" click fetches
     * again instead of toggling.
     */
    private List<Rank> manRanks;

    private ImageView womanTagView;
    private boolean womanExpanded;
    private ProgressWheel womanProgress;
    private RecyclerView womanRecyclerView;
    private MoreRankAdapter womanAdapter;
    /**
     * Female counterparts of the fields above, used in the same way by toggleWomanList and the
     * female "more" branch.
     */
    private List<Rank> womanRanks;

    /**
     * Every lookup goes through getView(), so this only works once onCreateView has returned the
     * inflated layout. Nested scrolling is turned off on both lists so that drags are handled by
     * the outer NestedScrollView that holds them.
     */
    private void initViews() {
        toolbar = getView().findViewById(R.id.fragment_rank_list_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);

        scrollView = getView().findViewById(R.id.fragment_top_rank_scrollview);
        manTagView = getView().findViewById(R.id.fragment_top_man_more_tag_view);
        manProgress = getView().findViewById(R.id.fragment_top_man_more_progress_view);
        manRecyclerView = getView().findViewById(R.id.fragment_top_man_recyclerview);
        manRecyclerView.setHasFixedSize(true);
        manRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        manRecyclerView.setNestedScrollingEnabled(false);
        womanTagView = getView().findViewById(R.id.fragment_top_woman_more_tag_view);
        womanProgress = getView().findViewById(R.id.fragment_top_woman_more_progress_view);
        womanRecyclerView = getView().findViewById(R.id.fragment_top_woman_recyclerview);
        womanRecyclerView.setHasFixedSize(true);
        womanRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        womanRecyclerView.setNestedScrollingEnabled(false);

        getView().findViewById(R.id.fragment_top_man_hot).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_recommend).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_finish).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_collect).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_new).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_grade).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_man_more).setOnClickListener(clickListener);

        getView().findViewById(R.id.fragment_top_woman_hot).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_recommend).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_finish).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_collect).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_new).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_grade).setOnClickListener(clickListener);
        getView().findViewById(R.id.fragment_top_woman_more).setOnClickListener(clickListener);
    }

    /**
     * One debounced listener serves every category and "more" button and dispatches on the clicked
     * view's id.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.fragment_top_man_hot:
                    // Each category case passes the localized title, a sex code ("man" or "lady")
                    // and a type code. For example, the male finish button sends "man" and "over",
                    // and the female grade button sends "lady" and "vote".
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_hot), "man", "hot");
                    break;
                case R.id.fragment_top_man_finish:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_finish), "man", "over");
                    break;
                case R.id.fragment_top_man_collect:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_collect), "man", "collect");
                    break;
                case R.id.fragment_top_man_recommend:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_recommend), "man", "commend");
                    break;
                case R.id.fragment_top_man_new:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_new), "man", "new");
                    break;
                case R.id.fragment_top_man_grade:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_grade), "man", "vote");
                    break;
                case R.id.fragment_top_woman_hot:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_hot), "lady", "hot");
                    break;
                case R.id.fragment_top_woman_finish:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_finish), "lady", "over");
                    break;
                case R.id.fragment_top_woman_collect:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_collect), "lady", "collect");
                    break;
                case R.id.fragment_top_woman_recommend:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_recommend), "lady", "commend");
                    break;
                case R.id.fragment_top_woman_new:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_new), "lady", "new");
                    break;
                case R.id.fragment_top_woman_grade:
                    openCategory(ResourceUtils.getString(getActivity(), R.string.rank_category_grade), "lady", "vote");
                    break;
                case R.id.fragment_top_man_more:
                    // An empty cached list is treated like no list, so a load that returned an
                    // empty list is tried again on the next click rather than toggling an empty
                    // section.
                    if (manRanks == null || manRanks.size() == 0) {
                        manProgress.setVisibility(View.VISIBLE);
                        // A null result shows the load-failed toast and leaves the cache empty.
                        // Any exception in the handler, such as a failed cast, is printed and
                        // swallowed.
                        AppActions.loadMaleRankList(getActivity(), new ListCallback() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onResult(Object result) {
                                try {
                                    if (result != null) {
                                        manRanks = (List<Rank>) result;
                                        // The adapter is filled before the toggle, so the list
                                        // shows the fresh data. Then toggleManList expands the
                                        // section if it is still collapsed.
                                        updateManAdapter(manRanks);
                                        if (!manExpanded) {
                                            toggleManList(manRanks);
                                        }
                                    } else {
                                        ToastUtils.show(getActivity(), ResourceUtils.getString(getActivity(), R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Placed after the try/catch so the spinner is hidden on success,
                                // on a null result and after an exception.
                                manProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With data cached, no request is made; the click only expands or
                        // collapses the section.
                        toggleManList(manRanks);
                    }
                    break;
                case R.id.fragment_top_woman_more:
                    // Same flow as the male branch; the difference is that updateWomanAdapter also
                    // scrolls the outer view to its end.
                    if (womanRanks == null || womanRanks.size() == 0) {
                        womanProgress.setVisibility(View.VISIBLE);
                        AppActions.loadFemaleRankList(getActivity(), new ListCallback() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onResult(Object result) {
                                try {
                                    if (result != null) {
                                        womanRanks = (List<Rank>) result;
                                        updateWomanAdapter(womanRanks);
                                        if (!womanExpanded) {
                                            toggleWomanList(womanRanks);
                                        }
                                    } else {
                                        ToastUtils.show(getActivity(), ResourceUtils.getString(getActivity(), R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                womanProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        toggleWomanList(womanRanks);
                    }
                    break;
            }
        }
    };

    /**
     * Copies the clicked rank's name and id into a new Classify with the given category type and
     * sends it under the "Classify" extra. The activity is started through AppNavigator rather
     * than by calling startActivity directly.
     */
    private void openRankList(int categoryType, Rank rank) {
        Classify category = new Classify();
        category.setCategoryType(categoryType);
        category.setName(rank.getName());
        category.setId(rank.getId());

        Intent intent = new Intent(getActivity(), BookRankListActivity.class);
        intent.putExtra("Classify", category);
        AppNavigator.getInstance().startActivity(getActivity(), intent);
    }

    private void openCategory(String title, String sex, String type) {
        AppActions.openRankListWeek(getActivity(), title, sex, type);
    }

    /**
     * Replaces the whole adapter content: clear, add the given ranks, then notify so that the list
     * redraws.
     */
    private void updateManAdapter(List<Rank> ranks) {
        manAdapter.clear();
        manAdapter.addAll(ranks);
        manAdapter.notifyDataSetChanged();
    }

    /**
     * Same replacement as updateManAdapter, followed by a scroll of the outer view to its end.
     */
    private void updateWomanAdapter(List<Rank> ranks) {
        womanAdapter.clear();
        womanAdapter.addAll(ranks);
        womanAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Posting defers fullScroll until after the pending layout pass, when the changed rows have
     * their height. Scrolling at once would measure the old content.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Must run after initViews, because it sets the adapters on the recycler views found there.
     * Male rows call openRankList with 19 and female rows with 20.
     */
    private void initAdapters() {
        manAdapter = new MoreRankAdapter(getActivity());
        manRecyclerView.setAdapter(manAdapter);
        manAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Rank rank = manAdapter.getItem(position);
                openRankList(19, rank);
            }
        });

        womanAdapter = new MoreRankAdapter(getActivity());
        womanRecyclerView.setAdapter(womanAdapter);
        womanAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Rank rank = womanAdapter.getItem(position);
                openRankList(20, rank);
            }
        });
    }

    /**
     * Trace: when collapsed (false), it fills the adapter, sets the up arrow and sets the flag to
     * true. When expanded, it empties the adapter, sets the down arrow and sets the flag to false.
     * Collapsing leaves manRanks untouched, so expanding again reuses the cache.
     */
    private void toggleManList(List<Rank> ranks) {
        if (!manExpanded) {
            updateManAdapter(ranks);
            manTagView.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            manAdapter.clear();
            manAdapter.notifyDataSetChanged();
            manTagView.setImageResource(R.drawable.sjxq_down_arrow);
        }
        manExpanded = !manExpanded;
    }

    /**
     * Same toggle as toggleManList, except that both branches scroll the outer view to its end
     * after changing the rows.
     */
    private void toggleWomanList(List<Rank> ranks) {
        if (!womanExpanded) {
            updateWomanAdapter(ranks);
            womanTagView.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            womanAdapter.clear();
            womanAdapter.notifyDataSetChanged();
            scrollToBottom();
            womanTagView.setImageResource(R.drawable.sjxq_down_arrow);
        }
        womanExpanded = !womanExpanded;
    }

    /**
     * No events are handled here; the body is empty.
     */
    @Override
    protected void onEventCallback(ParamHolder holder) {
    }

    /**
     * Views are set up here and not in onCreateView, because getView() only returns the layout
     * after onCreateView has returned it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initAdapters();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_top_rank, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the search item does anything here. The return value comes from
        // super.onOptionsItemSelected for every item, the search item included.
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:
                ImmersiveHelper.openSearch(getContext());
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
