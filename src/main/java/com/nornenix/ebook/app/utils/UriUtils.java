/*
 * Resolves a uri to a file path: file uris give their path, content uris are queried for the media
 * DATA column, and any other scheme, an empty result or a failed query gives null.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a file:// or content:// uri, or null.
 */
public class UriUtils {

    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return of a found path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
