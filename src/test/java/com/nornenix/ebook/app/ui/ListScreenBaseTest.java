/*
 * Checks the shared list-screen base BaseRVActivity through a minimal subclass that records each
 * callback in calls. One test walks a sequence: the first refresh starts once, laying out the end
 * of the list loads a page, nothing more loads after stopMore, a row click skips the header, and
 * an EventBus event arrives before the screen is destroyed but not after. The order matters
 * because assertions read calls by position and count.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the list screens start and page by, and the event dispatch every screen relies on. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenBaseTest {

    /**
     * Public and static so that Robolectric can instantiate it. Each hook appends one entry to
     * calls, which the test compares against expected sequences.
     */
    public static class ListActivity extends BaseRVActivity<String> {
        final List<String> calls = new ArrayList<>();

        @Override protected int getToolBarMenuView() { return 10; }
        @Override protected void onItemMenuSelected(MenuItem item) { }
        @Override protected void onEventCallback(ParamHolder holder) { calls.add("event " + holder.getName()); }
        /**
         * getItem takes the data position, so the recorded text shows whether the header was
         * subtracted.
         */
        @Override public void onItemClick(int position) { calls.add("click " + mAdapter.getItem(position)); }
        @Override public void onRefresh() { calls.add("refresh"); }
        @Override public void onLoadMore() { calls.add("more"); }
    }

    /**
     * Binds each string to a bare TextView. That is enough for every item to get a child view with
     * readable text.
     */
    static class TextAdapter extends RecyclerArrayAdapter<String> {
        TextAdapter(ListActivity context) { super(context); }

        @Override
        public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArrayViewHolder<String>(new TextView(parent.getContext())) {
                @Override public void setData(String data) { ((TextView) itemView).setText(data); }
            };
        }
    }

    /**
     * Measures and lays out at 480 by 800, then runs queued main-looper work. This is where the
     * end-of-list check can call onLoadMore.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshPagingClicksAndEvents() {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity activity = controller.get();
        EasyRecyclerView list = new EasyRecyclerView(activity, null);
        activity.setContentView(list);
        activity.initAdapter(list, new TextAdapter(activity), true, true);
        final TextView header = new TextView(activity);
        activity.mAdapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override public View onCreateView(ViewGroup parent) { return header; }
            @Override public void onBindView(View view) { }
        });

        // the first load starts through setRefreshing(true), once, until the refresh completes
        list.setRefreshing(true);
        // A repeated call while already refreshing. calls stays at a single refresh, so a running
        // refresh is not started again.
        list.setRefreshing(true);
        assertEquals(Arrays.asList("refresh"), activity.calls);
        // The first page is added before the refresh ends, giving the list rows for the paging
        // steps below.
        activity.mAdapter.addAll(Arrays.asList("a", "b"));
        list.setRefreshing(false);
        assertTrue(!list.getPtrClassicFrameLayout().isRefreshing());

        // the end of the list in view loads the next page, once; after stopMore nothing more
        layOut(list);
        // Laying out twice still yields a single more entry, so a page load in progress is not
        // requested again.
        layOut(list);
        assertEquals(Arrays.asList("refresh", "more"), activity.calls);
        activity.mAdapter.stopMore();
        // After stopMore a further layout adds nothing, leaving the two entries.
        layOut(list);
        assertEquals(2, activity.calls.size());

        // a row click reports the item's position, the header left out
        list.getRecyclerView().getChildAt(2).performClick();
        // Child 0 is the header, so child 2 is data position 1, which is item b. Recording "click
        // b" shows the header was left out of the position.
        assertEquals("click b", activity.calls.get(2));

        // posted events reach the screen on the main thread while it exists
        ParamHolder<String> event = new ParamHolder<>();
        event.setName("refresh_shelf_book");
        EventBus.getDefault().post(event);
        // With the destroy between the two posts, exactly one event entry is recorded, so the
        // screen is unregistered by then.
        controller.destroy();
        EventBus.getDefault().post(event);
        assertEquals("event refresh_shelf_book", activity.calls.get(3));
        assertEquals(4, activity.calls.size());
    }
}
