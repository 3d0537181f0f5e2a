/*
 * Downloads one file to app storage through a fluent builder. The setters fill fields, and start()
 * passes them to download(), which builds a GET through NetClient and runs it with a FileCallback.
 * HttpHelper.runningTasks blocks a second download of the same URL while one is in progress. Every
 * outcome clears the entry and, when enabled, closes the loading dialog and the progress
 * notification. A successful APK download can also launch installation.
 */
package com.nornenix.ebook.app.net.manager;

import okhttp3.Call;
import okhttp3.Request;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.builder.GetRequestBuilder;
import com.nornenix.ebook.app.net.callback.FileCallback;
import com.nornenix.ebook.app.net.utils.DownloadNotifier;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.utils.DeviceAppUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class OkDownload {
    private Context context;

    private String fileName;
    private String url;
    private boolean showLoading;
    private boolean notifyProgress;
    private boolean installApk;

    private Map<String, String> headers;
    private Map<String, String> params;

    /**
     * Comes from the URL's hashCode in setUrl and serves as the notification id, so start,
     * progress and cancel all address the same notification.
     */
    private int taskId;
    private LoadingDialog progressDialog;
    /**
     * Shared by all progress callbacks of this instance to throttle notification updates; it
     * starts at 0, so the first update always passes.
     */
    private long lastNotifyTime;

    public OkDownload(Context context) {
        this.context = context;
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(Context context) {
        if (context != null) {
            try {
                progressDialog = LoadingDialog.create(context, false);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void download(final Context context, final String url, Map<String, String> headers,
                          Map<String, String> params, boolean isShowLoading, final boolean isNotifyProgress,
                          final DownloadListener listener) {
        // A second start for a URL that is still downloading returns silently, with no listener
        // callback at all.
        if (HttpHelper.runningTasks.containsKey(url)) {
            return;
        }
        HttpHelper.runningTasks.put(url, url);
        if (isShowLoading) {
            showDialog(context);
        }
        try {
            GetRequestBuilder builder = NetClient.get().url(url).tag(OkDownload.this.url);
            if (null != headers && headers.size() > 0) {
                Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            if (null != params && params.size() > 0) {
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    builder.addParam(entry.getKey(), entry.getValue());
                }
            }

            String name = "temp";
            try {
                // The file is always saved under the last path segment; for example,
                // "a/b/book.apk" gives "book.apk". The fileName field is only used as the
                // notification title, and it is filled from this segment only when the caller set
                // none.
                name = url.substring(url.lastIndexOf("/") + 1, url.length());
                if (TextUtils.isEmpty(fileName)) {
                    fileName = name;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String path = StoragePaths.getInstance().getFileDir();
            // APKs go to the public Download folder on emulated storage, but only if that folder
            // exists; otherwise, like every other file, they go to the app's "file" directory.
            if (name.endsWith(".apk") || name.endsWith(".APK")) {
                if (Environment.isExternalStorageEmulated()) {
                    path = StoragePaths.getInstance().getDownloadDir();
                }
                File file = new File(path);
                if (!file.exists()) {
                    path = StoragePaths.getInstance().getFileDir();
                }
            }
            builder.build().execute(new FileCallback(path, name) {
                @Override
                public void inProgress(long current, long total, int id) {
                    if (isNotifyProgress) {
                        // Update the notification at most once every 500 ms
                        long nowTime = System.currentTimeMillis();
                        long gapTime = nowTime - lastNotifyTime;
                        // Example: after an update at t=1000, a call at 1300 (gap 300) is dropped,
                        // and a call at 1600 (gap 600) updates. A dropped call also returns before
                        // listener.onProgress, so the listener sees the same throttling.
                        if (0 < gapTime && gapTime < 500) {
                            return;
                        }
                        lastNotifyTime = nowTime;
                        DownloadNotifier.getInstance().updateProgress(taskId, (int) total, (int) current);
                    }
                    if (listener != null) {
                        listener.onProgress(current, total);
                    }
                }

                @Override
                public void onError(Call call, Exception ex, int id) {
                    if (isNotifyProgress) {
                        DownloadNotifier.getInstance().cancelNotification(taskId);
                    }
                    dismissDialog();
                    if (listener != null) {
                        listener.onError(ex, OkDownload.this.url);
                    }
                    // Clearing the running entry lets the same URL be downloaded again after a
                    // failure.
                    HttpHelper.runningTasks.remove(url);
                }

                @Override
                public void onBefore(Request request, int id) {
                    if (isNotifyProgress) {
                        DownloadNotifier.getInstance().showStartNotification(context, taskId, fileName);
                    }
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onResponse(File file, int id) {
                    if (isNotifyProgress) {
                        DownloadNotifier.getInstance().cancelNotification(taskId);
                    }
                    dismissDialog();
                    if (listener != null) {
                        listener.onSuccess(file, OkDownload.this.url);
                    }
                    // Installation runs only after the listener has been told of success.
                    if (installApk) {
                        DeviceAppUtils.installApk(context, file);
                    }
                    HttpHelper.runningTasks.remove(url);
                }
            });
        } catch (Exception e) {
            // Failures while building the request get the same cleanup as a failed download, so
            // the URL is never left marked as running.
            e.printStackTrace();
            if (isNotifyProgress) {
                DownloadNotifier.getInstance().cancelNotification(taskId);
            }
            dismissDialog();
            if (listener != null) {
                listener.onError(e, OkDownload.this.url);
            }
            HttpHelper.runningTasks.remove(url);
        }
    }

    public OkDownload setUrl(String url) {
        // Must be called before start(), since both the URL and the notification id come from
        // here.
        this.taskId = url.hashCode();
        this.url = url;
        return this;
    }

    public OkDownload setInstallApk(boolean installApk) {
        this.installApk = installApk;
        return this;
    }

    public void start(DownloadListener listener) {
        download(context, url, headers, params, showLoading, notifyProgress, listener);
    }

    public OkDownload setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** Shows a loading dialog while the file downloads. */
    public OkDownload setShowDialog(boolean showDialog) {
        this.showLoading = showDialog;
        return this;
    }

    public OkDownload setNotify(boolean isNotify) {
        this.notifyProgress = isNotify;
        return this;
    }
}
