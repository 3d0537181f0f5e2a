package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.StartApp;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J1 and J2: the launcher, its ad config, splash and first-run gender pick, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelComeActivityTest {

    @Before
    public void pointAtServer() {
        TestServer.pointAppAt();
    }

    @Test
    public void launcherShowsSplashThenMain() throws Exception {
        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        final Activity welcome = StartApp.launch();
        final ViewGroup adLayout = welcome.findViewById(R.id.welcome_ad_layout);
        idleUntil(() -> adLayout.getChildCount() > 0);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdConfig.getInstance().getIntervalMillis(AdConfig.getInstance().getOpenConfig())));
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunPickStoresGender() throws Exception {
        final Activity welcome = StartApp.launch();
        idleUntil(() -> welcome.findViewById(R.id.view_start_read_bt) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        welcome.findViewById(R.id.cb_choose_women).performClick();
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(BookshelfManager.getInstance().isMaleSelected());
        assertTrue(ServerUrls.getHomeUrl().endsWith("/lady.html"));
        // a later launch doesn't ask again
        assertTrue(PreferenceHelper.getInstance().getBoolean("SP_SELECT_GENDER_KEY", false));
    }
}
