/*
 * Starts the app through StartApp.launch or a WelComeActivity built by hand, with the test server
 * as host, and follows the welcome screen until MainActivity starts. The SP_SELECT_GENDER_KEY
 * preference picks the path. When it is true, the splash ad shows and main starts after the
 * open-ad interval from AdConfig. When it is unset, the first-run gender picker waits for its
 * start button. An ACTION_VIEW intent for a local .txt also shelves that book and starts the
 * reader next to main.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.StartApp;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The launcher, its ad config, splash and first-run gender pick, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelComeActivityTest {

    @Before
    public void pointAtServer() {
        TestServer.pointAppAt();
    }

    @Test
    public void launcherShowsSplashThenMain() throws Exception {
        // Marking the gender as already chosen skips the first-run picker, so the splash path is
        // taken.
        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        final Activity welcome = StartApp.launch();
        final ViewGroup adLayout = welcome.findViewById(R.id.welcome_ad_layout);
        idleUntil(() -> adLayout.getChildCount() > 0);
        // Nothing may start while the ad is up. Advancing the clock by the open config's interval
        // then finishes the welcome screen and starts main.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdConfig.getInstance().getIntervalMillis(AdConfig.getInstance().getOpenConfig())));
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunPickStoresGender() throws Exception {
        // With the preference unset, the picker appears. Ten seconds pass on the clock and nothing
        // starts, so the picker does not move on by itself within that time.
        final Activity welcome = StartApp.launch();
        idleUntil(() -> welcome.findViewById(R.id.view_start_read_bt) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        // Choosing cb_choose_women and pressing start stores the choice: isMaleSelected turns
        // false, and the home URL ends in /lady.html.
        welcome.findViewById(R.id.cb_choose_women).performClick();
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(BookshelfManager.getInstance().isMaleSelected());
        assertTrue(ServerUrls.getHomeUrl().endsWith("/lady.html"));
        // a later launch doesn't ask again
        assertTrue(PreferenceHelper.getInstance().getBoolean("SP_SELECT_GENDER_KEY", false));
    }

    /** A second tap on 开始阅读 before the splash is gone opens the main screen no second time. */
    @Test
    public void doubleTapOnStartOpensMainOnce() throws Exception {
        final Activity welcome = StartApp.launch();
        idleUntil(() -> welcome.findViewById(R.id.view_start_read_bt) != null);
        // Each click is followed by idle, so the first click's work has run before the second
        // click, as in a real double tap.
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int mains = 0;
        // Every started intent is drained, and only MainActivity starts are counted, so other
        // starts do not change the result.
        for (Intent started; (started = shadowOf(welcome).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(started.getComponent().getClassName())) mains++;
        }
        assertEquals(1, mains);
    }

    /** A .txt opened from another app is put on the shelf and opened in the reader. */
    @Test
    public void viewIntentShelvesAndOpensTheTxt() throws Exception {
        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        // A short UTF-8 text file is written into the app's files dir and passed as a file Uri in
        // an ACTION_VIEW intent.
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "山居笔记.txt");
        Files.write(txt.toPath(), "第一章 入山\n山中清晨，雾气未散。\n第二章 出山\n他背起行囊下山。\n".getBytes(StandardCharsets.UTF_8));
        Activity welcome = Robolectric.buildActivity(WelComeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt))).setup().get();
        // the book is shelved on the scheduler's worker
        TestServer.idleUntilWorkerDone();
        // Once the worker is done, the splash runs out as in the first test.
        ViewGroup adLayout = welcome.findViewById(R.id.welcome_ad_layout);
        idleUntil(() -> adLayout.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdConfig.getInstance().getIntervalMillis(AdConfig.getInstance().getOpenConfig())));
        // The reader and main start in an order the test does not fix, so the reader is found by
        // class name and the other intent must be main.
        Intent first = shadowOf(welcome).getNextStartedActivity(), second = shadowOf(welcome).getNextStartedActivity();
        Intent reader = BookReadActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        assertEquals(MainActivity.class.getName(), (reader == first ? second : first).getComponent().getClassName());
        assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
        CollectBook book = (CollectBook) reader.getSerializableExtra("collectBook");
        // The shelved name is the file name without .txt, so 山居笔记.txt gives 山居笔记. The stored row
        // keeps the file's absolute path as its icon and has file type 1.
        assertEquals("山居笔记", book.getName());
        CollectBook shelved = DataSupport.where("collectId = ?", book.getCollectId()).findFirst(CollectBook.class);
        assertEquals(txt.getAbsolutePath(), shelved.getIcon());
        assertEquals(1, shelved.getFileType());
    }
}
