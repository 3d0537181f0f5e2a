package com.nornenix.ebook.app.net.manager;

import java.io.File;

/**
 * What an OkDownload reports, on the main thread.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long current, long total);

    void onSuccess(File file, String url);

    void onError(Exception e, String url);
}
