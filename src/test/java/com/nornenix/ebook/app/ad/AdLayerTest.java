package com.nornenix.ebook.app.ad;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.xuli.XuLiAdInsertView;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.widget.AdLayout;
import com.xyz.mobads.sdk.ui.view.BqCloseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The ad config from the server, SWL and XuLi ads in a chapter, the shelf banner, the read-end interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {
    private Activity activity;

    /**
     * Runs before each test. A bare Activity hosts the views, and loadAdConfig returns only once
     * the switch is on and the slots are parsed.
     */
    @Before
    public void loadConfig() throws Exception {
        TestServer.pointAppAt();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.loadAdConfig(activity);
    }

    @Test
    public void configGatesSlots() {
        AdConfig config = AdConfig.getInstance();
        assertTrue(config.isInsertRectEnabled());
        // Closing the slot by hand turns it off. The flag is cleared again so the later checks see
        // the server's setting.
        config.insertRectClosed = true;
        assertFalse(config.isInsertRectEnabled());
        config.insertRectClosed = false;
        // the ad layout keeps to the reserved height also where its parent sets no size
        AdLayout layout = new AdLayout(activity);
        layout.addView(new View(activity), new ViewGroup.LayoutParams(10, 500));
        // A 500 px child under an UNSPECIFIED height would let the layout grow, yet the measured
        // height must equal the padding from the config.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(config.getAdPaddingPx(), layout.getMeasuredHeight());
        // With no active network the slot counts as off and the reserved height drops to 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(config.isInsertRectEnabled());
        assertEquals(0, config.getAdPaddingPx());
    }

    /** Clicks the first page of the ad view's pager once it shows, and returns the link opened. */
    private String clickAd(final LinearLayout container) throws Exception {
        // The ad comes over the network, so the test polls until the container holds one ad view
        // whose first child has a child to click.
        idleUntil(() -> container.getChildCount() == 1 && ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void swlAndXuLiAdsLoadInChapterAndOpenTheirLink() throws Exception {
        RelativeLayout screen = new RelativeLayout(activity), page = new RelativeLayout(activity);
        LinearLayout container = new LinearLayout(activity);
        page.addView(container);
        screen.addView(page);
        activity.setContentView(screen);
        BookChapter chapter = new BookChapter();
        chapter.setChapterId("1001");
        chapter.setAllPage(3);
        ChapterInsertAdManager manager = ChapterInsertAdManager.getInstance();
        try {
            manager.showChapterAd(container, activity, AdConfig.getInstance().getInsertRect(), chapter, 480, 600);
            String link = clickAd(container);
            // The first ad opens the server's click path, and its link carries an env parameter.
            assertTrue(link, link.startsWith(TestServer.url() + "/swl/click?adid=") && link.contains("&env="));
            // Requesting the link is what the server counts, so its page reports the first click.
            assertTrue(HttpHelper.requestString(link).contains("点击 1 次"));

            // After 30 s of looper time, and with the read page moved to 1, the same slot must
            // show a XuLi insert view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            chapter.setReadPage(1);
            // Clears the first ad view so that clickAd again finds exactly one child.
            container.removeAllViews();
            manager.showChapterAd(container, activity, AdConfig.getInstance().getInsertRect(), chapter, 480, 600);
            link = clickAd(container);
            assertTrue(container.getChildAt(0) instanceof XuLiAdInsertView);
            // The XuLi link also goes to the server's click path, but it carries no env parameter.
            assertTrue(link, link.startsWith(TestServer.url() + "/swl/click?adid=") && !link.contains("&env="));
            // Only the end of the count text is checked, so the number of clicks is left open
            // here.
            assertTrue(HttpHelper.requestString(link).contains(" 次</p>"));
        } finally {
            // Runs even when an assertion fails, so the shared manager is released before the next
            // test.
            manager.release();
        }
    }

    @Test
    public void shelfBannerClosesForTheSession() {
        View banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adview_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Lets one second of looper time pass before the close button must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View close = banner.findViewById(R.id.adview_close_bt);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // A freshly created MainActivity also hides the banner, so the close holds beyond the one
        // screen.
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adview_layout).getVisibility());
    }

    @Test
    public void readEndInterstitialShowsAndCloses() throws Exception {
        ReadEndAdManager.getInstance().showOnReadEnd(activity);
        // The dialog is added as a fragment tagged insertDialog only after the ad is fetched, so
        // the test polls for it.
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("insertDialog") != null);
        InsertScreenDialog dialog = (InsertScreenDialog) activity.getFragmentManager().findFragmentByTag("insertDialog");
        final ViewGroup adLayout = (ViewGroup) dialog.getView().findViewById(R.id.adview_layout);
        idleUntil(() -> adLayout.getChildCount() == 1);
        assertTrue(dialog.getDialog().isShowing());
        // The ad view inside the dialog carries its own BqCloseView as its second child.
        assertTrue(((ViewGroup) adLayout.getChildAt(0)).getChildAt(1) instanceof BqCloseView);
        // the slot is closable, so the dialog's own close button ends it
        dialog.getView().findViewById(R.id.adview_close_bt).performClick();
        // Runs the posted fragment removal so that the tag lookup finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("insertDialog"));
        // Resets the shared read-end manager so that later tests start from scratch.
        ReadEndAdManager.getInstance().reset();
    }
}
