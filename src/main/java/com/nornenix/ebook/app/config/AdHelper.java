package com.nornenix.ebook.app.config;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a text to the apps the user has for sending it on: a book to share, or an error report
 * for the app's makers.
 */
public class AdHelper {
    private static final AdHelper instance = new AdHelper();

    public static AdHelper getInstance() {
        return instance;
    }

    /** Shares the text (the reader's share item). */
    public void showAd(Context context, String text, int resource) {
        send(context, text);
    }

    /** Sends an error report (the reader's and the book list's feedback items). */
    public void showAd(Context context, String text, String groupId) {
        send(context, text);
    }

    private void send(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
