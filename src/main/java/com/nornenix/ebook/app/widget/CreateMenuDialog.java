package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.nornenix.ebook.app.R;

/**
 * The book-list menu: create a list, or open my lists. A tap closes it and goes to the listener.
 */
public class CreateMenuDialog extends Dialog implements View.OnClickListener {
    private final View.OnClickListener listener;

    public CreateMenuDialog(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_create_menu);
        findViewById(R.id.dialog_element_create_bt).setOnClickListener(this);
        findViewById(R.id.dialog_element_my_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        listener.onClick(view);
    }
}
