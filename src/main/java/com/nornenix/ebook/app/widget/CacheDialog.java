package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.nornenix.ebook.app.R;

/**
 * The reader's cache choice: from the first chapter or from the current one. Either closes the
 * dialog and goes to the listener; cancel only closes it.
 */
public class CacheDialog extends Dialog implements View.OnClickListener {
    private final View.OnClickListener listener;

    public CacheDialog(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cache);
        findViewById(R.id.pop_book_cache_all_txt).setOnClickListener(this);
        findViewById(R.id.pop_book_cache_at_txt).setOnClickListener(this);
        findViewById(R.id.pop_book_cache_cancel_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() != R.id.pop_book_cache_cancel_txt) {
            listener.onClick(v);
        }
    }
}
