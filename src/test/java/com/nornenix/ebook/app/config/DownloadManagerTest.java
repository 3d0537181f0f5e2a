/*
 * Drives DownloadManager through one book's life: start and pause at once, then restart, then
 * delete. A CollectBook row with collectId 1002 is saved first, because the stored state and
 * progress are read back from that row. Each phase waits with TestServer.idleUntil until two
 * things hold: the callback has set its flag, and AppService.activeTasks no longer holds the book.
 * Only then are the results checked.
 */
package com.nornenix.ebook.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.BookChapterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one download path's rules: a paused download stops, a restart fetches the rest, delete drops the cache. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Before
    public void setUp() {
        TestServer.pointAppAt();
    }

    @Test
    public void pauseRestartAndDelete() throws Exception {
        final DownloadManager manager = DownloadManager.getInstance();
        CollectBook book = new CollectBook();
        book.setCollectId("1002");
        book.setName("万古丹帝");
        book.save();
        // A one-slot array lets the anonymous callback hand back its result. Null means nothing
        // has been reported yet, so the waits can tell a false result from no result.
        final Boolean[] started = new Boolean[1];
        DownloadManager.DownloadTaskCallback callback = new DownloadManager.DownloadTaskCallback() {
            @Override
            public void onTaskFinished(boolean isSuccess) {
                started[0] = isSuccess;
            }
        };
        manager.startTask(RuntimeEnvironment.getApplication(), "1002", "万古丹帝", false, callback);
        manager.pauseTask("1002");
        // Both conditions are awaited. The checks below then run only after the callback has
        // reported and the service has dropped the book from activeTasks.
        TestServer.idleUntil(() -> started[0] != null && !AppService.activeTasks.containsKey("1002"));
        assertFalse(started[0]);
        // The paused task holds state 1. The first chapter is not cached, so the pause took effect
        // before any chapter was written.
        assertEquals(1, manager.tasks.get("1002").getState());
        assertFalse(BookChapterManager.isChapterCached("1002", "100201"));

        // Clearing the flag lets the second wait tell the restart's report apart from the paused
        // run's false.
        started[0] = null;
        manager.startTask(RuntimeEnvironment.getApplication(), "1002", "万古丹帝", false, callback);
        TestServer.idleUntil(() -> started[0] != null && !AppService.activeTasks.containsKey("1002"));
        assertTrue(started[0]);
        CollectBook stored = DataSupport.where("collectId = ?", "1002").findFirst(CollectBook.class);
        // After the restart the stored row is at state 2 with progress 3. That matches the three
        // chapters 100201 to 100203 checked below.
        assertEquals(2, stored.getState());
        assertEquals(3, stored.getProgress());
        assertEquals("1002", manager.getDownloadList().get(0).getCollectId());
        for (String cid : new String[]{"100201", "100202", "100203"}) {
            assertTrue(cid, BookChapterManager.isChapterCached("1002", cid));
        }

        // The cache and the row's progress are checked straight after deleteTask, with no wait, so
        // the delete has finished by the time the call returns.
        manager.deleteTask(RuntimeEnvironment.getApplication(), "1002", "万古丹帝");
        assertFalse(BookChapterManager.isChapterCached("1002", "100201"));
        assertEquals(0, DataSupport.where("collectId = ?", "1002").findFirst(CollectBook.class).getProgress());
    }
}
