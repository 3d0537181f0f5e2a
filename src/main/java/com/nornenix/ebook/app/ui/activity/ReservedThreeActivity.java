/*
 * Shows the activity_reserved_three layout and nothing else. Each BaseActivity hook it must
 * implement does nothing, and getToolBarMenuView returns 0; all the screen does is inflate that
 * layout during onCreate.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ParamHolder;

/**
 * 预备页面
 */

public class ReservedThreeActivity extends BaseActivity {

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ParamHolder ph) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved_three);
    }
}
