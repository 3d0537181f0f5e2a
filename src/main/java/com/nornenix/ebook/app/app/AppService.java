/*
 * startDownload claims a book's CollectBook from task(), marks it waiting and hands the rest to a
 * pool thread. That thread fetches the catalogue, switches to downloading, walks the chapters and
 * settles a final state, and finish then saves the figures and posts the last event. The
 * CollectBook object is shared between that thread, any caller that changes its state, and the
 * main-thread posts. The worker re-reads the state under the object's lock before each switch, so
 * a state set from outside either stops the download or is kept. Listener results, toasts and
 * events all go through the main-thread Handler.
 */
package com.nornenix.ebook.app.app;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.DownloadBean;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background work on chapters: the one download path (each book on its own thread: its
 * catalogue from the server, then every chapter from the given one to the end that is not cached
 * yet) and the saving of a local book's remaining chapters. A download's state is kept in
 * DownloadManager.tasks and the book's CollectBook row: 3 waiting, 0 downloading, 1 paused,
 * 2 done, -1 some chapters failed. Each step posts "cache_download_start" (the book's id) on the
 * main thread; activeTasks holds the books being downloaded until their last event is out.
 */
public class AppService {
    /**
     * Written by callers of startDownload and removed on the main thread by post, hence a
     * concurrent map.
     */
    public static final Map<String, CollectBook> activeTasks = new ConcurrentHashMap<>();
    /**
     * A cached pool: each concurrent download gets its own thread, with no fixed limit.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void startDownload(boolean notify, String collectId, String name) {
        startDownload(notify, collectId, name, null, null);
    }

    /**
     * Downloads from fromChapterId (null: the first chapter). The listener hears on the main
     * thread whether the download could start (the catalogue was found); notify toasts the start.
     */
    public static void startDownload(final boolean notify, final String collectId, final String name,
                                     final String fromChapterId, final DownloadManager.DownloadListener listener) {
        // The same CollectBook object is returned each time for a collectId, so a second call sees
        // the first call's state.
        final CollectBook task = task(collectId, name);
        // Already waiting or downloading: reports started without starting a second thread.
        if (task.getState() == 0 || task.getState() == 3) {
            result(listener, true);
            return;
        }
        task.setState(3);
        activeTasks.put(collectId, task);
        // One DownloadBean per collectId is created the first time a book is downloaded.
        if (DataSupport.where("collectId = ?", collectId).findFirst(DownloadBean.class) == null) {
            DownloadBean record = new DownloadBean();
            record.setCollectId(collectId);
            record.save();
        }
        post(task, false);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                List<ChapterBean> chapters = catalogue(collectId);
                int start = 0;
                // start is the last chapter whose oid equals fromChapterId; with no match or a
                // null id it stays 0.
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getOid().equals(fromChapterId)) start = i;
                }
                synchronized (task) {
                    // Under the task's lock, an empty catalogue ends as -1, and a state changed
                    // from 3 while the catalogue loaded is kept. Either way, finish tells the
                    // listener false.
                    if (chapters.isEmpty() || task.getState() != 3) {
                        task.setState(chapters.isEmpty() ? -1 : task.getState());
                        finish(task, listener);
                        return;
                    }
                    // For example, 50 chapters starting at index 20 give max 50 and progress 20.
                    task.setState(0);
                    task.setMax(chapters.size());
                    task.setProgress(start);
                }
                result(listener, true);
                if (notify) toast(ResourceUtils.getString(AppContext.getInstance(), R.string.download_begin_txt) + name);
                boolean failed = false;
                // Runs only while the state stays 0, so a state set from outside stops it after
                // the current chapter. Cached chapters are not fetched again but still advance
                // progress, and a failed chapter is noted while the loop goes on.
                for (int i = start; i < chapters.size() && task.getState() == 0; i++) {
                    String oid = chapters.get(i).getOid();
                    if (!BookChapterManager.isChapterCached(collectId, oid) && !BookChapterManager.downloadChapter(collectId, oid)) {
                        failed = true;
                    }
                    task.setProgress(i + 1);
                    post(task, false);
                }
                synchronized (task) {
                    // Only a download that ran to the end gets a final state here: -1 if any
                    // chapter failed, else 2.
                    if (task.getState() == 0) task.setState(failed ? -1 : 2);
                }
                // null because the listener has already heard true.
                finish(task, null);
            }
        });
    }

    /** Writes a local book's chapter texts that are not written yet, as BookCacheManager does. */
    public static void startSaveChapters(final String bookId, final LinkedList<ChapterBean> chapters, final LinkedList<String> texts) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                // Chapters and texts pair by index, up to the shorter list; chapters already
                // cached are left alone.
                for (int i = 0; i < chapters.size() && i < texts.size(); i++) {
                    String oid = chapters.get(i).getOid();
                    if (BookChapterManager.isChapterCached(bookId, oid)) continue;
                    String content = texts.get(i);
                    // Whitespace is stripped before measuring. For example, "ab cd\nef" counts 6
                    // and is replaced by the error tip.
                    if (content.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                        content = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                    }
                    BookChapterManager.saveTextContent(bookId, oid, content);
                }
            }
        });
    }

    private static CollectBook task(String collectId, String name) {
        synchronized (DownloadManager.getInstance().tasks) {
            CollectBook task = DownloadManager.getInstance().tasks.get(collectId);
            // First use of a collectId in this process: its stored row if there is one, else a new
            // unsaved book. Either way it starts as 1 (paused), so startDownload can start it.
            if (task == null) {
                task = DataSupport.where("collectId = ?", collectId).findFirst(CollectBook.class);
                if (task == null) {
                    task = new CollectBook();
                    task.setCollectId(collectId);
                    task.setName(name);
                }
                task.setState(1);
                DownloadManager.getInstance().tasks.put(collectId, task);
            }
            return task;
        }
    }

    /** The book's chapters (volume rows left out): from the server, else as stored. */
    private static List<ChapterBean> catalogue(String bookId) {
        List<ChapterBean> all = null;
        try {
            JSONObject json = HttpHelper.requestJson(ServerUrls.getBookDirUrl(bookId));
            if (json != null) all = GsonDataHelper.formListToChapterBean(bookId, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed request, a null body or an empty list falls back to the stored chapters of this
        // book.
        if (all == null || all.isEmpty()) all = DataSupport.where("novelId = ?", bookId).find(ChapterBean.class);
        List<ChapterBean> chapters = new ArrayList<>();
        for (ChapterBean chapter : all) {
            if (!"ROLLNAME_LAYOUT_KEY".equals(chapter.getUrl())) chapters.add(chapter);
        }
        return chapters;
    }

    /**
     * updateAll changes only existing CollectBook rows; if none has this collectId, the figures
     * stay in memory only.
     */
    private static void finish(CollectBook task, DownloadManager.DownloadListener listener) {
        result(listener, false);
        ContentValues values = new ContentValues();
        values.put("state", task.getState());
        values.put("max", task.getMax());
        values.put("progress", task.getProgress());
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", task.getCollectId());
        post(task, true);
    }

    /** Posts the book's event on the main thread; last: it is its download's last one. */
    static void post(final CollectBook task, final boolean last) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ParamHolder<String> holder = new ParamHolder<>();
                holder.setName("cache_download_start");
                holder.setValue(task.getCollectId());
                EventBus.getDefault().post(holder);
                // Removed only if the book is not waiting or downloading when the event runs, so a
                // download restarted in between stays in activeTasks.
                if (last && task.getState() != 0 && task.getState() != 3) activeTasks.remove(task.getCollectId());
            }
        });
    }

    private static void result(final DownloadManager.DownloadListener listener, final boolean started) {
        // Without a listener, nothing is posted.
        if (listener == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(started);
            }
        });
    }

    private static void toast(final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(AppContext.getInstance(), text);
            }
        });
    }
}
