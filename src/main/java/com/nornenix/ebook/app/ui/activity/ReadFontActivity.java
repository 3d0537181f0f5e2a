/*
 * Lets the reader pick a reading font and previews it on a sample text view. FontListLoader loads
 * the fonts and returns them through refreshFontsView, which shows fonts not flagged as more,
 * sorted, plus one synthetic more row that expands the rest once. Choosing a usable font stores
 * its URL under refresh_read_font_url, the URL default_font_url meaning the built-in typeface.
 * Each row's download button starts or cancels a FontCache download, and download-start events
 * refresh that row. If a font was chosen here, onDestroy posts it on EventBus as
 * refresh_read_font.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.FontAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bookshelf.sync.FontListLoader;
import com.nornenix.ebook.app.bookshelf.view.FontView;
import com.nornenix.ebook.app.config.FontCache;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.widget.ExampleFontTextView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadFontActivity extends BaseRVActivity<ReadFont> implements FontView {

    /**
     * “更多”条目的id
     */
    public static final String mItemMoreId = "mItemMoreId";
    private EasyRecyclerView mRecyclerView;
    private FontAdapter mAdapter;
    private FontListLoader mPresenter;
    private ExampleFontTextView mTextView;
    /**
     * Adapter position of the font last chosen on this screen; -1 means none, so onDestroy posts
     * nothing.
     */
    private int mCurFontType = -1;
    /**
     * Fonts flagged isMore, held back until the more row is tapped.
     */
    private List<ReadFont> mMoreFonts = new ArrayList<>();
    /**
     * 更多字体排版adapter的view视图的更多item布局对象
     */
    private ReadFont mMoreItemView;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //强制使用无夜晚模式
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Night mode is set on the delegate before super.onCreate so the screen is built in day
        // mode.
        super.onCreate(savedInstanceState);

        // 设置具体UI布局
        setContentView(R.layout.activity_read_font);
        // 初始化View
        initView();
        // 初始化相关数据。
        initData();

    }


    private void initView() {
        initTopBarOnlyTitle(R.id.read_font_actionbar, R.string.read_font_title_txt);
        mRecyclerView = findViewById(R.id.easy_recyclerview);
        mTextView = findViewById(R.id.read_font_textview);
    }

    private void initData() {
        mAdapter = new FontAdapter(this, mRecyclerView.getRecyclerView());
        initAdapter(mRecyclerView, mAdapter, false, false);
        mPresenter = new FontListLoader(this);
        // The loader answers through refreshFontsView, which fills mAdapter and sets the preview.
        mPresenter.loadFonts();
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnInViewClickListener(R.id.item_font_download_txt, new BaseRecyclerAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View view, View viewChild, Integer position) {
                try {
                    ReadFont itemChild = mAdapter.getItem(position);

                    try {
                        // Operators bind as (file exists and download finished) or default URL: a
                        // usable font makes the button act like a row tap.
                        if ((new File(itemChild.getLocalPath())).exists() && itemChild.isFinish() || itemChild.getUrl().equals("default_font_url")) {
                            onItemClick(position);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Reached when the check above threw, for example on a null item; a null item
                    // stops here.
                    if (null == itemChild) {
                        return;
                    }

                    // 下载的Font对象
                    ReadFont tempFont = FontCache.getInstance().getFont(itemChild.getUrl());
                    if (null != tempFont) {
                        itemChild = tempFont;
                    }

                    // A font FontCache already holds is cancelled; any other starts downloading.
                    if (FontCache.getInstance().containsFont(itemChild.getUrl())) { // 取消下载
                        FontCache.getInstance().cancelDownload(itemChild);
                    } else {
                        FontCache.getInstance().download(ReadFontActivity.this, itemChild);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // adapter itemView
    @Override
    public void onItemClick(int position) {
        try {
            ReadFont readFont = mAdapter.getItem(position);
            if (null == readFont) {
                return;
            }
            if (mItemMoreId.equals(readFont.getFid())) {
                try {
                    // Set below on the first tap, so a second tap would not append the hidden
                    // fonts again.
                    if (mMoreItemView.isFinish()) { //重复点击
                        return;
                    }
                    // 展开前的条目数
                    int curSize = mAdapter.getCount();

                    // 更多展开标记为已点击
                    mMoreItemView.setFinish(true);

                    mAdapter.addAll(mMoreFonts);
                    mAdapter.notifyDataSetChanged();
                    // 平滑滚动到展开的字体
                    mRecyclerView.getRecyclerView().smoothScrollToPosition(curSize + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // 下载的Font对象
            ReadFont tempFont = FontCache.getInstance().getFont(readFont.getUrl());
            if (null != tempFont) {
                readFont = tempFont;
            }

            // The built-in font needs no file, so it is applied straight away.
            if ("default_font_url".equals(readFont.getUrl())) { // 默认字体
                PreferenceHelper.getInstance().putString("refresh_read_font_url", readFont.getUrl());
                mAdapter.notifyDataSetChanged();
                setFontType(readFont);
                mCurFontType = position;
                return;
            }

            // A font without a finished file on disk is not applied, and the tap does nothing;
            // downloading goes through the row's button.
            if ((new File(readFont.getLocalPath())).exists() && readFont.isFinish()) {
                PreferenceHelper.getInstance().putString("refresh_read_font_url", readFont.getUrl());
                mAdapter.notifyDataSetChanged();
                setFontType(readFont);
                mCurFontType = position;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public void refreshFontsView(List<ReadFont> fonts) {
        try {
            List<ReadFont> defaultFonts = new ArrayList<>();
            // Cleared so a second load does not append the hidden fonts twice.
            mMoreFonts.clear();
            for (ReadFont font : fonts) {
                if (font.isMore()) {
                    mMoreFonts.add(font);
                } else {
                    defaultFonts.add(font);
                }
            }
            Collections.sort(defaultFonts);
            Collections.sort(mMoreFonts);
            mAdapter.clear();
            mAdapter.addAll(defaultFonts);
            // The more row is added only when there is something to reveal, and a new one is made
            // on each load.
            if (mMoreFonts.size() > 0) {
                mMoreItemView = new ReadFont();
                mMoreItemView.setFid(mItemMoreId);
                mAdapter.add(mMoreItemView);
            }
            mAdapter.notifyDataSetChanged();

            // Falls back to the built-in font when nothing was saved. The search runs over the
            // full list, hidden fonts included; with no match the preview is left as it is.
            // mCurFontType is not set here.
            String fontUrl = PreferenceHelper.getInstance().getString("refresh_read_font_url", "default_font_url");

            for (int i = 0, len = fonts.size(); i < len; i++) {
                ReadFont font = fonts.get(i);
                if (font.getUrl().equals(fontUrl)) {
                    setFontType(font);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFontType(ReadFont readFont) {
        // A null font skips this branch, throws inside the try and falls back to the default
        // typeface as well.
        if (null != readFont && "default_font_url".equals(readFont.getUrl())) {
            mTextView.setTypeface(Typeface.DEFAULT);
        } else {
            try {
                String typePath = readFont.getLocalPath();
                // A missing or damaged file throws here and the preview falls back to the default
                // typeface.
                mTextView.setTypeface(Typeface.createFromFile(typePath));
            } catch (Exception e) { // 字体有损坏
                e.printStackTrace();
                mTextView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onEventCallback(ParamHolder event) {
        synchronized (this) {
            // Only download-start events are handled; a value of another type fails the cast and
            // is caught.
            if ("cache_download_font_start".equals(event.getName())) {
                try {
                    ReadFont readFont = (ReadFont) event.getValue();
                    mAdapter.refreshTxt(readFont);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mCurFontType != -1) {
                // The adapter's item at that position is posted, not any FontCache copy used for
                // the preview.
                ReadFont font = mAdapter.getItem(mCurFontType);
                ParamHolder<ReadFont> holder = new ParamHolder<>();
                holder.setName("refresh_read_font");
                holder.setValue(font);
                EventBus.getDefault().post(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
