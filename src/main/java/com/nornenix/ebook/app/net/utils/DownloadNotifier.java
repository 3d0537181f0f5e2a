/*
 * Process-wide singleton that shows download progress in the notification area.
 * showStartNotification must run first for a given id: it fetches the NotificationManager into a
 * static field, posts an ongoing notification with progress 0 of 100, and stores its builder under
 * the id as a string. updateProgress reuses that builder to post a new bar and text, and
 * cancelNotification removes both the notification and the builder.
 */
package com.nornenix.ebook.app.net.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier {
    private static NotificationManager notificationManager;
    private Map<String, NotificationCompat.Builder> builders = new HashMap<>();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile DownloadNotifier instance;

    public static DownloadNotifier getInstance(){
        if(instance == null) {
            synchronized(DownloadNotifier.class){
                if(instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }

        return instance;
    }

    /**
     * The G threshold is inclusive, but M and K need strictly larger sizes. So 1048576 gives
     * "1024.0K", 1024 gives "1024B", and 1536 gives "1.5K".
     */
    private static String formatSize(long size) {
        String retSize;
        if (size >= 1024 * 1024 * 1024) {
            retSize = String.format("%.1fG", size * 1.0 / (1024 * 1024 * 1024));
        } else if (size > 1024 * 1024) {
            retSize = String.format("%.1fM", size * 1.0 / (1024 * 1024));
        } else if (size > 1024) {
            retSize = String.format("%.1fK", size * 1.0 / 1024);
        } else {
            retSize = size + "B";
        }

        return retSize;
    }

    /**
     * Returns "" when either size is negative or the completed size exceeds the total. The
     * quotient is rounded to two decimals and the fraction is then cut off: 512 of 2048 gives
     * 25.00, which becomes "25%". A total of 0 makes the divide throw, which is caught and leaves
     * "%".
     */
    private static String formatPercent(long totalSize, float completeSize) {
        String retValue = "";
        if (totalSize >= 0 && !(completeSize < 0) && !(totalSize < completeSize)) {
            String percent = "";
            try {
                percent = new BigDecimal(completeSize * 100.0 + "").divide(new BigDecimal((double) totalSize + ""), 2, 4).toString();
                if (percent.indexOf(".") > 0) {
                    percent = percent.substring(0, percent.indexOf("."));
                }
            } catch (Exception _e) {
                _e.printStackTrace();
            }

            retValue = percent + "%";
        }

        return retValue;
    }

    public void cancelNotification(int notifyId) {
        notificationManager.cancel(notifyId);
        builders.remove(String.valueOf(notifyId));
    }

    /**
     * Ignored for ids that have no builder, that is, before showStartNotification or after
     * cancelNotification. The total is used as the bar maximum.
     */
    public void updateProgress(int notifyId, int totalSize, int completeSize) {
        NotificationCompat.Builder tempBuilder = builders.get(String.valueOf(notifyId));
        if (tempBuilder == null) {
            return;
        }

        String percent = formatPercent(totalSize, completeSize);
        tempBuilder.setProgress(totalSize, completeSize, false);
        tempBuilder.setContentText(AppContext.getInstance().getString(R.string.download_progress_txt, new Object[]{percent, formatSize(completeSize)}));
        notificationManager.notify(notifyId, tempBuilder.build());
    }

    public void showStartNotification(Context context, int notifyId, String name) {
        // This is the only place the static manager is assigned.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder tempBuilder = new NotificationCompat.Builder(context);
        tempBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(name).setWhen(System.currentTimeMillis()).setOngoing(true).setTicker(ResourceUtils.getString(context,R.string.download_begin_txt)+ name).setProgress(100, 0, false);
        if (notificationManager != null) {
            notificationManager.notify(notifyId, tempBuilder.build());
            builders.put(String.valueOf(notifyId), tempBuilder);
        }

    }
}
