package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.DownloadBean;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.utils.FileUtils;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chapter downloads of books: each starts through AppService.startDownload; tasks holds each
 * book's download (state, max, progress; states as AppService tells them).
 */
public class DownloadManager {

    public interface DownloadListener {
        /** Whether the download started. */
        void onResult(boolean success);
    }

    public interface DownloadTaskCallback {
        void onTaskFinished(boolean isSuccess);
    }

    private static final DownloadManager instance = new DownloadManager();
    public final Map<String, CollectBook> tasks = new ConcurrentHashMap<>();
    private final List<String> pausedAll = new ArrayList<>();
    /** The download manager's "all" switch. */
    private boolean downloading;

    public static DownloadManager getInstance() {
        return instance;
    }

    /** Caches a book's chapters from fromChapterId on. */
    public void startDownload(Activity activity, String bookId, String name, String fromChapterId, boolean notify, DownloadListener listener) {
        AppService.startDownload(notify, bookId, name, fromChapterId, listener);
    }

    /** Starts or resumes a book's download from its first chapter not cached. */
    public void startTask(Context context, String collectId, String name, boolean notify, final DownloadTaskCallback callback) {
        AppService.startDownload(notify, collectId, name, null, new DownloadListener() {
            @Override
            public void onResult(boolean success) {
                callback.onTaskFinished(success);
            }
        });
    }

    /** The books that have a download, as stored. */
    public List<CollectBook> getDownloadList() {
        List<CollectBook> books = new ArrayList<>();
        for (DownloadBean record : DataSupport.findAll(DownloadBean.class)) {
            CollectBook book = DataSupport.where("collectId = ?", record.getCollectId()).findFirst(CollectBook.class);
            if (book != null) books.add(book);
        }
        return books;
    }

    /** Stops the book's download after the chapter in hand. */
    public void pauseTask(String collectId) {
        CollectBook task = tasks.get(collectId);
        if (task != null) {
            synchronized (task) {
                if (task.getState() == 0 || task.getState() == 3) task.setState(1);
            }
        }
    }

    /** Pauses every running download; resumeAll starts them again. */
    public void pauseAll() {
        for (CollectBook task : tasks.values()) {
            if (task.getState() == 0 || task.getState() == 3) {
                pausedAll.add(task.getCollectId());
                pauseTask(task.getCollectId());
            }
        }
    }

    public void resumeAll() {
        for (String id : pausedAll) {
            CollectBook task = tasks.get(id);
            if (task != null) AppService.startDownload(false, id, task.getName());
        }
        pausedAll.clear();
    }

    /** Stops the book's download and deletes its cached chapters. */
    public void deleteTask(Context context, String collectId, String name) {
        pauseTask(collectId);
        FileUtils.deleteFile(StoragePaths.getCachePath() + "/" + collectId);
        CollectBook task = tasks.get(collectId);
        if (task != null) task.setProgress(0);
        ContentValues values = new ContentValues();
        values.put("progress", 0);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", collectId);
    }

    /** Stops every download. */
    public void cancelAll() {
        for (String id : tasks.keySet()) pauseTask(id);
        pausedAll.clear();
    }

    /** Forgets the downloads (after cancelAll). */
    public void clear() {
        tasks.clear();
        AppService.activeTasks.clear();
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** The "all" switch under the name the account's logout uses. */
    public void setEnabled(boolean enabled) {
        setDownloading(enabled);
    }
}
