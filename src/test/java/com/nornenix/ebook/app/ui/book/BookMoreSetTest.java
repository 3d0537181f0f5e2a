package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J15, more settings: a switch stores what it shows and tells the reader under the name it listens to. */
@RunWith(RobolectricTestRunner.class)
public class BookMoreSetTest {
    public static class Reader {
        final List<ParamHolder> events = new ArrayList<>();

        @Subscribe
        public void onEvent(ParamHolder holder) {
            events.add(holder);
        }
    }

    @Test
    public void settingsReachTheReader() throws Exception {
        BookMoreSetActivity screen = Robolectric.buildActivity(BookMoreSetActivity.class).setup().get();
        Reader reader = new Reader();
        EventBus.getDefault().register(reader);
        screen.findViewById(R.id.activity_fullscreen_layout).performClick();
        assertTrue(BookshelfManager.getInstance().isFullscreenMode());
        assertTrue(screen.findViewById(R.id.cb_fullscreen_mode).isSelected());
        assertEquals("BOOKREAD_IMMERSION_READ", reader.events.get(0).getName());
        assertEquals(BookConstants.FULL_SCREEN, reader.events.get(0).getValue());
        Thread.sleep(DebouncedClickListener.clickIntervalMs + 10);
        screen.findViewById(R.id.activity_screen_close_mode_keep).performClick();
        assertEquals(4, BookshelfManager.getInstance().getScreenCloseMode());
        assertTrue(screen.findViewById(R.id.activity_screen_close_mode_keep).isSelected());
        EventBus.getDefault().unregister(reader);
    }
}
