package com.nornenix.ebook.app.ui.activity;

import android.view.MenuItem;

import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ParamHolder;

/* SHELL: a placeholder so that the screens that open it compile; written for real by issue 7. */
public class BookDetailActivity extends BaseActivity {

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }
}
