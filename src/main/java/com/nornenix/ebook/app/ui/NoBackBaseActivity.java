package com.nornenix.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The base of every screen. While it exists, each ParamHolder posted on the EventBus reaches
 * onEventCallback on the main thread. initTopBarOnlyTitle makes a layout's toolbar the action bar,
 * with a back arrow and the menu of getToolBarMenuView, whose items go to onItemMenuSelected.
 * Screens that can be swiped away extend BaseActivity.
 */
public abstract class NoBackBaseActivity extends AppCompatActivity {

    /** The toolbar's menu resource; 0, or an id that is no menu, gives none. */
    protected abstract int getToolBarMenuView();

    protected abstract void onItemMenuSelected(MenuItem item);

    protected abstract void onEventCallback(ParamHolder paramHolder);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParamHolder paramHolder) {
        onEventCallback(paramHolder);
    }

    protected void initTopBarOnlyTitle(int toolbarId, int titleRes) {
        initTopBarOnlyTitle(toolbarId, getString(titleRes));
    }

    protected void initTopBarOnlyTitle(int toolbarId, String title) {
        Toolbar toolbar = findViewById(toolbarId);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getToolBarMenuView() != 0) {
            try {
                getMenuInflater().inflate(getToolBarMenuView(), menu);
            } catch (RuntimeException e) {
                // not a menu resource: the toolbar keeps no menu
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        onItemMenuSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /** Asks a question: confirm and cancel buttons, closed by the back key too. */
    protected void showTipDialog(Context context, String message, DialogTips.ConfirmListener confirm) {
        showTipDialog(context, message, confirm, null, true);
    }

    protected void showTipDialog(Context context, String message, DialogTips.ConfirmListener confirm,
                                 DialogTips.CancelListener cancel, boolean cancelable) {
        DialogTips dialog = new DialogTips(context);
        dialog.setCancelListener(cancel);
        showDialog(dialog, message, confirm, cancelable);
    }

    /** Tells something: a confirm button only. */
    protected void showConfirmDialog(Context context, String message, DialogTips.ConfirmListener confirm, boolean cancelable) {
        showDialog(new DialogTips(context), message, confirm, cancelable);
    }

    private void showDialog(DialogTips dialog, String message, DialogTips.ConfirmListener confirm, boolean cancelable) {
        dialog.setMessage(message);
        dialog.setConfirmListener(confirm);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    protected void setWindowStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
