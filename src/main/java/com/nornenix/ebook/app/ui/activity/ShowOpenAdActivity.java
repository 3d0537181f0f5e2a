/*
 * Full-screen page that shows the splash ad view from SplashAdManager and closes itself when a
 * countdown progress bar finishes. onCreate prepares the window before super.onCreate: it goes
 * full screen, locks to portrait when the bookshelf reports portrait, and switches to day mode
 * when the app is in night mode. It then adds the ad view and starts the countdown. The back key
 * is ignored.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

/**
 * 全屏广告页
 */

public class ShowOpenAdActivity extends NoBackBaseActivity {
    private LinearLayout adContainer;

    @Override
    protected void onItemMenuSelected(MenuItem item) {}

    @Override
    protected void onEventCallback(ParamHolder ph) {}

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    /**
     * Swallowing the back key keeps the page up until the countdown's finish callback closes it.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //是否横屏
        if (BookshelfManager.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //夜间模式
        if (SampleApplicationLike.getAppClient().isNight()) {
            // When the app is in night mode, this page is forced to day mode. This and the window
            // flags above are applied before super.onCreate, so the first inflation already uses
            // them.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_adview);
        adContainer = findViewById(R.id.adview_layout);
        adContainer.addView(SplashAdManager.getInstance().getSplashView());
        initSkipButton();
    }

    /**
     * 添加跳过按钮
     */
    private void initSkipButton(){
        // The countdown length comes from the open-ad config; after reStart the progress bar runs
        // for that many milliseconds and then calls onFinish.
        long intervalMillis = AdConfig.getInstance().getIntervalMillis(AdConfig.getInstance().getOpenConfig());
        BqProgressbar progressbar = findViewById(R.id.adview_close_bt);
        progressbar.setOutLineColor(0);
        progressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
        progressbar.setProgressColor(getResources().getColor(R.color.app_normal_color));
        progressbar.setProgressLineWidth(DisplayUtils.dpToPxRounded(1.5f));
        progressbar.setText(ResourceUtils.getString(this, R.string.tips_skip_txt));
        progressbar.setTextColor(Color.WHITE);
        progressbar.setTextSize(12);
        progressbar.setTimeMillis(intervalMillis);
        progressbar.reStart();
        progressbar.setFinishProgressListener(new OnFinishProgressListener() {
            @Override
            public void onFinish() {
                // immersive is raised before the page finishes and lowered again by a Handler
                // callback 1000 ms later. overridePendingTransition(0, 0) removes the closing
                // animation.
                ImmersiveHelper.immersive = true;
                ShowOpenAdActivity.this.finish();
                overridePendingTransition(0, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImmersiveHelper.immersive = false;
                    }
                }, 1000);
            }
        });
    }

}
