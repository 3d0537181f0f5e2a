/*
 * Runs the launch screen, which shows a splash or native ad and then moves on to MainActivity. On
 * create it finishes at once if the task was only brought to the front. Otherwise it measures the
 * ad area, starts ad config init, loads the asset cache and records any file the app was opened
 * with. Once the ad config is ready, a first launch shows the gender chooser and loads no ad.
 * Later launches pick one random entry from the open-ad config and load it. Callbacks, the skip
 * ring and a timeout all leave through scheduleJump, which shares the adLoaded flag and runs one
 * jumpRunnable.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.ad.xuli.XuLiAdSplashView;
import com.nornenix.ebook.app.config.BookCacheManager;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.UriUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WelComeActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout adLayout;
    private NativeExpressAdView adView;
    private TextView menText, womenText;
    private ImageView menImage, womenImage;
    private Handler handler = new Handler();
    /**
     * Interval in milliseconds read from the open-ad config in loadSplashAd. It is passed to the
     * splash views and to the skip ring, so it must be set before either is created.
     */
    private long countDownTime;
    /**
     * adLoaded decides whether jumpIfNoAd and the timeout still act. adClicked is set by a splash
     * click and consumed in onResume.
     */
    private boolean adLoaded, adClicked;
    private AdSize adSize;
    /**
     * Guards showSkipProgress, so more than one load callback still adds only one ring.
     */
    private boolean skipProgressShown;
    /**
     * Listener for the native ad. Close or failure jumps at once, while a load shows the skip
     * ring, which jumps when its countdown ends.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            scheduleJump(0);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            adLoaded = false;
            scheduleJump(0);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            showSkipProgress();
        }
    };
    private AdSplashView splashView;
    private XuLiAdSplashView xuLiSplashView;
    /**
     * Shared by both splash view kinds. Only one of splashView and xuLiSplashView is created per
     * loadSplashAd run.
     */
    private OnSplashAdListener splashListener = new OnSplashAdListener() {
        @Override
        public void onAdDismissed() {
            scheduleJump(0);
        }

        @Override
        public void onSuccess(String zoneId) {
            // The splash view is attached to adLayout only after it reports success, so a failed
            // ad never occupies the screen.
            if (splashView != null) {
                adLayout.addView(splashView);
            } else if (xuLiSplashView != null) {
                adLayout.addView(xuLiSplashView);
            }
            adLoaded = true;
            showSkipProgress();
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            adLoaded = false;
            // Unlike the native listener, a splash failure goes through jumpIfNoAd and so waits
            // 500 ms.
            jumpIfNoAd();
        }

        @Override
        public void onAdClick() {
            // Leaving the app through an ad click pauses this screen. onResume sees this flag and
            // jumps to the main screen instead of leaving the ad showing.
            adClicked = true;
        }

        @Override
        public void onAdShow() {
        }
    };
    /**
     * Set by the first run of jumpRunnable, so later jump requests cannot start MainActivity a
     * second time.
     */
    private boolean jumpedToMain;

    @Override
    public Resources getResources() {
        // 使用默认配置，忽略系统字体缩放等设置
        Configuration configuration = new Configuration();
        // setToDefaults resets values such as fontScale to 1, and updateConfiguration applies that
        // on every call. This includes the density read in initAdLayout and loadNativeAd.
        configuration.setToDefaults();
        Resources resources = super.getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            if (SampleApplicationLike.getAppClient().isNight()) {
                // Switches night mode off for this screen only, and does it before super.onCreate
                // and setContentView, so the layout inflates in day mode.
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wel_come);
        try {
            Intent intent = getIntent();
            int flags = intent.getFlags();
            // The flag is set when an existing task is brought back, for example from the launcher
            // icon. Finishing here returns to the running screens without replaying the ad.
            if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The size calculation is posted before ad init, so it usually has run by the time
        // loadNativeAd needs adSize.
        initAdLayout();
        initAds();
        BookCacheManager.getInstance().loadAssetCache(this);
        handleOpenedFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (splashView != null) {
            splashView.destroy();
        }
        // Drops any pending jumpRunnable and the 5-second timeout, so neither fires after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag before jumping, so a second resume does not schedule another jump.
        if (adClicked) {
            adClicked = false;
            scheduleJump(0);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onClick(View v) {
        // Men and women choices are mutually exclusive through their selected state. The start
        // button saves menText's state as the male choice and then jumps.
        switch (v.getId()) {
            case R.id.cb_choose_men_layout:
            case R.id.cb_choose_men:
                menImage.setSelected(true);
                menText.setSelected(true);

                womenImage.setSelected(false);
                womenText.setSelected(false);
                break;
            case R.id.cb_choose_women_layout:
            case R.id.cb_choose_women:
                menImage.setSelected(false);
                menText.setSelected(false);

                womenImage.setSelected(true);
                womenText.setSelected(true);
                break;
            case R.id.view_start_read_bt:
                BookshelfManager.getInstance().setMaleSelected(menText.isSelected());
                scheduleJump(0);
                break;
        }
    }

    /**
     * Left empty so Back cannot leave the launch screen; leaving only happens through
     * jumpRunnable.
     */
    @Override
    public void onBackPressed() {

    }

    private void initAdLayout() {
        adLayout = findViewById(R.id.welcome_ad_layout);
        // 根据布局尺寸计算信息流广告的大小
        adLayout.post(new Runnable() {
            @Override
            public void run() {
                // Example: with density 3, a 1080x1920 px layout gives AdSize
                // 360x640.
                float density = getResources().getDisplayMetrics().density;
                // Widths are converted from pixels to dp, because AdSize takes dp. The result is
                // truncated.
                int width = (int) (adLayout.getWidth() / density);
                int height = (int) (adLayout.getHeight() / density);
                adSize = new AdSize(width, height);
            }
        });
    }

    private void initAds() {
        // The callback runs once config init ends, whether or not it succeeded, and chooses
        // between the gender chooser and the ad flow.
        AdConfig.getInstance().init(this, new AdConfig.InitListener() {
            @Override
            public void onResult(boolean success) {
                try {
                    // The flag is written right after the chooser is shown, so it appears only on
                    // the first launch. That launch loads no ad and moves on only through the
                    // start button. If reading the preference throws, the normal ad flow runs
                    // instead.
                    if (!PreferenceHelper.getInstance().getBoolean("SP_SELECT_GENDER_KEY", false)) {
                        showGenderSelect();
                        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    if (AdConfig.getInstance().isOpenConfigEnabled()) {
                        loadSplashAd();
                    } else {
                        jumpIfNoAd();
                    }
                } else {
                    jumpIfNoAd();
                }
            }
        });
    }

    /**
     * Does nothing once an ad has loaded, so a late failure cannot cut a showing ad short.
     * Otherwise it waits 500 ms before jumping.
     */
    private void jumpIfNoAd() {
        if (!adLoaded) {
            scheduleJump(500);
        }
    }

    /**
     * Removing before posting keeps at most one jumpRunnable pending. A later call replaces the
     * delay: a pending 500 ms jump followed by scheduleJump(0) runs at once.
     */
    private void scheduleJump(long delay) {
        handler.removeCallbacks(jumpRunnable);
        handler.postDelayed(jumpRunnable, delay);
    }

    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            // Both the skip ring finishing and the ad closing can ask to jump; only the first
            // request starts MainActivity, opens the reader and finishes.
            if (!jumpedToMain) {
                jumpedToMain = true;
                startActivity(new Intent(WelComeActivity.this, MainActivity.class));
                BookCacheManager.getInstance().openReader(WelComeActivity.this);
                finish();
            }
        }
    };

    /**
     * The view is added centred before it has loaded. The timeout is scheduled even if building
     * the request throws, so the screen still moves on.
     */
    private void loadNativeAd(RelativeLayout adLayout, String unitId) {
        try {
            adView = new NativeExpressAdView(this);
            // Fallback for when the posted size calculation has not run yet. It uses the same
            // density scaling.
            if (adSize == null) {
                // 根据布局尺寸计算信息流广告的大小
                float density = getResources().getDisplayMetrics().density;
                int width = (int) (adLayout.getWidth() / density);
                int height = (int) (adLayout.getHeight() / density);
                adSize = new AdSize(width, height);
            }
            adView.setAdSize(adSize);
            adView.setAdUnitId(unitId);
            adView.setAdListener(adListener);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adLayout.addView(adView, createAdLayoutParams(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        scheduleAdTimeout();
    }

    private void loadSplashAd() {
        JSONObject openAdConfig = AdConfig.getInstance().getOpenConfig();
        if (openAdConfig != null) {
            List<AdItem> adList = AdConfig.getInstance().parseAdList(openAdConfig);
            if (adList != null && adList.size() > 0) {
                for (AdItem pl : adList) {
                    // Drops only the first "gleins" entry. The break is needed, because the
                    // for-each iterator would throw ConcurrentModificationException on its next
                    // step after remove. For example, [swl, gleins, xl] becomes [swl, xl].
                    if ("gleins".equals(pl.getAdType())) {
                        adList.remove(pl);
                        break;
                    }
                }
                // If "gleins" was the only entry, the list is now empty and nextInt would throw,
                // so the code leaves here.
                if (adList.isEmpty()) {
                    jumpIfNoAd();
                    return;
                }
                countDownTime = AdConfig.getInstance().getIntervalMillis(openAdConfig);
                // A uniform pick: with two entries, index 0 or 1 each has half the chance.
                int random = new Random().nextInt(adList.size());
                AdItem adPosition = adList.get(random);
                if (adPosition != null) {
                    String adType = adPosition.getAdType();
                    String unitId = adPosition.getAdUnitId();
                    // Only "swl" and "xl" use splash views. Any other type, including unknown
                    // ones, loads a native ad with the entry's unit id. Only the native path
                    // schedules the 5-second timeout.
                    if ("swl".equals(adType)) {
                        splashView = new AdSplashView(this, adPosition, countDownTime);
                        splashView.setCountDownTime(countDownTime);
                        splashView.setAdViewListener(splashListener);
                        splashView.loadAd();
                    } else if ("xl".equals(adType)) {
                        xuLiSplashView = new XuLiAdSplashView(this, adPosition, countDownTime);
                        xuLiSplashView.setCountDownTime(countDownTime);
                        xuLiSplashView.setAdViewListener(splashListener);
                        xuLiSplashView.loadAds();
                    } else {
                        loadNativeAd(adLayout, unitId);
                    }
                } else {
                    jumpIfNoAd();
                }
            } else {
                jumpIfNoAd();
            }
        } else {
            jumpIfNoAd();
        }
    }

    /**
     * This runnable is not removed by scheduleJump. It checks adLoaded when it fires, so an ad
     * that loaded in time keeps the screen.
     */
    private void scheduleAdTimeout() {
        // 5秒内广告仍未加载则跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adLoaded) {
                    scheduleJump(0);
                }
            }
        }, 5000L);
    }

    /**
     * Draws a circular skip ring counting down countDownTime milliseconds. When it finishes it
     * jumps, so a loaded ad stays up at most that long unless it is closed first.
     */
    private void showSkipProgress() {
        if (skipProgressShown) {
            return;
        }
        skipProgressShown = true;
        BqProgressbar bqProgressbar = new BqProgressbar(this);
        bqProgressbar.setOutLineColor(Color.TRANSPARENT);
        bqProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
        bqProgressbar.setProgressColor(getResources().getColor(R.color.app_normal_color));
        bqProgressbar.setProgressLineWidth(DisplayUtils.dpToPxRounded(1.5f));
        bqProgressbar.setText(ResourceUtils.getString(WelComeActivity.this, R.string.tips_skip_txt));
        bqProgressbar.setTextColor(Color.WHITE);
        bqProgressbar.setTextSize(12f);
        bqProgressbar.setTimeMillis(countDownTime);
        bqProgressbar.reStart();
        bqProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
            @Override
            public void onFinish() {
                scheduleJump(0);
            }
        });
        // Layout type 1 puts the ring at the right edge with a 10 dp margin, on top of the ad view
        // already in adLayout.
        adLayout.addView(bqProgressbar, createAdLayoutParams(1));
    }

    /**
     * Type 0 centres the view and type 1 aligns it right with margins. Any other value gives
     * wrap-content parameters with no rules.
     */
    private RelativeLayout.LayoutParams createAdLayoutParams(int type) {
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (type == 0) {
            // 添加到屏幕中间
            adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (type == 1) {
            // 添加到右上角
            int margin = DisplayUtils.dpToPxRounded(10);
            adParams.setMargins(margin, margin, margin, margin);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return adParams;
    }

    /**
     * Handles a launch that carries a data Uri. The path is resolved on the main thread, while the
     * database lookup and any insert run on FifoTaskScheduler.
     */
    private void handleOpenedFile() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            final Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            final String filePath = UriUtils.getFilePath(this, uri);
            if (!TextUtils.isEmpty(filePath)) {
                FifoTaskScheduler.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<CollectBook> collectBooks = DataSupport.findAll(CollectBook.class);
                            if (collectBooks != null && collectBooks.size() > 0) {
                                for (CollectBook cb : collectBooks) {
                                    // Local books store their file path in the icon field, which
                                    // createLocalBook sets, so an existing entry with file type 1
                                    // and the same path is reused instead of duplicated.
                                    if (cb.getFileType() == 1 && cb.getIcon().equals(filePath)) {
                                        BookCacheManager.getInstance().setCollectBook(cb);
                                        return;
                                    }
                                }
                            }
                            CollectBook localBook = createLocalBook(new File(filePath));
                            BookCacheManager.getInstance().setCollectBook(localBook);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a local-import book record whose id is the decimal hashCode of the path string. It
     * saves the record and flags that a book was added to the shelf.
     */
    private CollectBook createLocalBook(File file) {
        CollectBook collectBook = new CollectBook();
        collectBook.setCollectId(String.valueOf(file.getPath().hashCode()));
        String fileName = file.getName();
        try {
            // Strips the extension: "novel.txt" becomes "novel". A name with no dot gives
            // lastIndexOf -1, the substring throws, and the full name is kept.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectBook.setName(fileName);
        collectBook.setReadChapterId("");
        collectBook.setReadChapterName("");
        // A new local book starts on page 1 with first chapter id "0" and empty chapter names.
        collectBook.setReadPage(1);
        collectBook.setIcon(file.getAbsolutePath());
        collectBook.setLastCapterName("");
        collectBook.setLastCapterId("");
        collectBook.setFirstChapterId("0");
        collectBook.setLastUpdateTime(TimeFormatter.formatNow());
        collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
        collectBook.setNew(false);
        collectBook.setAuthor("");
        collectBook.setStickTime("");
        collectBook.setDesc("");
        collectBook.setBookType("本地导入");
        collectBook.setLoginName("");
        collectBook.setFileType(1);
        try {
            collectBook.save();
            // The shelf flag is set only if save returns without throwing. The record is returned
            // and used either way.
            PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectBook;
    }

    /**
     * The ViewStub can be inflated only once, so this runs on the first-launch path only. The men
     * choice is selected by default, so pressing start without choosing saves male.
     */
    private void showGenderSelect() {
        try {
            ViewStub viewStub = findViewById(R.id.welcome_select_gender);
            View view = viewStub.inflate();
            if (view != null) {
                menText = view.findViewById(R.id.cb_choose_men);
                womenText = view.findViewById(R.id.cb_choose_women);
                menImage = view.findViewById(R.id.cb_choose_men_image);
                womenImage = view.findViewById(R.id.cb_choose_women_image);
                menImage.setSelected(true);
                menText.setSelected(true);
                menText.setOnClickListener(this);
                womenText.setOnClickListener(this);
                findViewById(R.id.cb_choose_men_layout).setOnClickListener(this);
                findViewById(R.id.cb_choose_women_layout).setOnClickListener(this);
                findViewById(R.id.view_start_read_bt).setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
