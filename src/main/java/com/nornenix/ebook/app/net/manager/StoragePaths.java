/*
 * Resolves and creates app storage directories through a lazily built singleton that holds the
 * application context. Named subdirectories such as "file", "log", "plugin" and "unZip" sit under
 * a base folder picked by getCacheFile, and ensureDirectory creates them on demand. getCachePath
 * and getDownloadDir build paths without creating them.
 */
package com.nornenix.ebook.app.net.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

public class StoragePaths {
    private static StoragePaths instance;
    private Context appContext;

    private StoragePaths(Context context) {
        // Keeping the application context, not the one passed in, stops the singleton from holding
        // on to an activity.
        this.appContext = context.getApplicationContext();
    }

    public static StoragePaths getInstance() {
        if (instance == null) {
            synchronized (StoragePaths.class) {
                if (instance == null) {
                    instance = new StoragePaths(AppContext.getInstance());
                }
            }
        }
        return instance;
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressLint("NewApi")
    private File getCacheFile(String subDir) {
        String cache = null;
        // On mounted, non-removable storage, the base directory is tried in this order: external
        // files, internal files, external cache, internal cache. Each getter that returns null
        // throws inside its try, which moves on to the next option.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.isExternalStorageRemovable()) {
            try {
                cache = appContext.getExternalFilesDir(null).getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(cache)) {
                try {
                    cache = appContext.getFilesDir().getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(cache)) {
                try {
                    cache = appContext.getExternalCacheDir().getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(cache)) {
                try {
                    cache = appContext.getCacheDir().getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                cache = appContext.getCacheDir().getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new File(cache + File.separator + subDir);
    }

    /**
     * Uses the external cache directory when storage is mounted, otherwise the internal one, and
     * adds "/cache". The folder is not created here.
     */
    public static String getCachePath() {
        String externalStorageDir;
        if (isSdCardMounted()) {
            externalStorageDir = AppContext.getInstance().getExternalCacheDir().getPath();
        } else {
            externalStorageDir = AppContext.getInstance().getCacheDir().getPath();
        }
        return externalStorageDir + "/cache";
    }

    public String getDirectory(String name) {
        return ensureDirectory(name);
    }

    /**
     * Example: ensureDirectory("log") returns "<base>/log" and creates it if it is missing; the
     * result of mkdirs is not checked.
     */
    public String ensureDirectory(String subDir) {
        File file = getCacheFile(subDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public String getUnzipDir() {
        return ensureDirectory("unZip");
    }

    public String getDownloadDir() {
        // Returns the public Download folder without creating it; OkDownload checks that it exists
        // before using it.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download";
    }

    public String getFileDir() {
        return ensureDirectory("file");
    }

    public String getLogDir() {
        return ensureDirectory("log");
    }

    public String getPluginDir() {
        return ensureDirectory("plugin");
    }
}
