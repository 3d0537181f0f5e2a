/*
 * Shows the books in the offline download list and lets the user pause, resume, delete or open
 * each one, or start and stop all of them at once. initData loads the list from DownloadManager on
 * FifoTaskScheduler and fills the adapter on the UI thread. Row clicks, the one-click button and
 * the cache_download_start event then read the live task objects in DownloadManager.tasks and copy
 * their state, max and progress into the adapter rows. The downloading flag held by
 * DownloadManager decides both what the one-click button does and its text, so each path that
 * changes that flag calls setDownloadStateTex afterwards. mDeleteTaskMaps carries long-press
 * deletions across these paths.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.DownloadManagerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

/**
 * 离线下载管理
 */
public class DownloadManagerActivity extends BaseRVActivity<CollectBook> implements RecyclerArrayAdapter.RecyclerItemListener {

    private TextView mOneDownloadView;
    private EasyRecyclerView mEasyRecyclerView;
    private DownloadManagerAdapter mAdapter;
    /**
     * Re-entry guard for the per-row pause/start button. It is set on entry and cleared at once
     * after a pause, but after a resume it is cleared only in the start callback, so taps arriving
     * while a start is pending are dropped.
     */
    private boolean itemClickTag = false;

    /**
     * Holds the collect ids deleted from a long press, used as a set because key and value are the
     * same id. While an id is here, start events for it show 0 progress; a successful restart of
     * that row removes it, and downloadAll clears the whole map.
     */
    private Map<String,String> mDeleteTaskMaps = new HashMap<>();

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        // initView must run first, because initData needs mEasyRecyclerView and mOneDownloadView
        // to exist.
        initView();

        initData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        initTopBarOnlyTitle(R.id.download_manager_actionbar,R.string.download_manager_title_txt);
        mEasyRecyclerView = findViewById(R.id.easy_recyclerview);
        mOneDownloadView = findViewById(R.id.download_manager_one_click_download_bt);
        // Goes through the debounced listener below, whose click toggles between startDownloadAll
        // and stopDownloadAll.
        mOneDownloadView.setOnClickListener(listener);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mAdapter = new DownloadManagerAdapter(this, mEasyRecyclerView.getRecyclerView());
        initAdapter(mEasyRecyclerView, mAdapter, false, false);

        // 异步加载数据
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The list is read off the main thread; the adapter is only touched inside the
                // runOnUiThread block below.
                final List<CollectBook> collects = DownloadManager.getInstance().getDownloadList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mAdapter.addAll(collects);
                            mAdapter.notifyDataSetChanged();
                            // The one-click button is hidden when the list is empty, so download
                            // all or stop all is never offered with no rows.
                            if(mAdapter.getCount() > 0) {
                                mOneDownloadView.setVisibility(View.VISIBLE);
                            } else {
                                mOneDownloadView.setVisibility(View.GONE);
                            }
                            setDownloadStateTex();
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });

        // 暂停开始点击事件
        mAdapter.setOnInViewClickListener(R.id.item_download_manager_state_bt,new BaseRecyclerAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View parent, View childClick, final Integer position) {
                // Taps that arrive while itemClickTag is set are ignored.
                if(!itemClickTag) {
                    itemClickTag = true;
                    try {
                        final CollectBook item = mAdapter.getItem(position);
                        final String collectId = item.getCollectId();
                        int curStatus = item.getState();
                        // The adapter row can be stale, so the live task in DownloadManager.tasks,
                        // when there is one, supplies the real state and the current max and
                        // progress before the action is chosen.
                        CollectBook call = DownloadManager.getInstance().tasks.get(collectId);
                        if(call != null) {
                            // 实时设置信息
                            try {
                                curStatus = call.getState();
                                item.setMax(call.getMax());
                                item.setProgress(call.getProgress());
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // States 0 and 3 are handled as running, so a tap pauses the task and the
                        // row shows 1. Any other state, for example 1 after a pause, starts the
                        // task again.
                        if (curStatus == 0 || curStatus == 3) { // 点击暂停
                            DownloadManager.getInstance().pauseTask(collectId);
                            item.setState(1);
                            mAdapter.notifyItemChanged(position);
                            itemClickTag = false;
                        } else { // 点击重新下载
                            // The start is asynchronous. Only on success is the row set to 3 and
                            // its deletion mark dropped; the guard is released in either case.
                            DownloadManager.getInstance().startTask(DownloadManagerActivity.this, collectId, item.getName(), false, new DownloadManager.DownloadTaskCallback() {
                                @Override
                                public void onTaskFinished(boolean isSuccess) {
                                    if (isSuccess) {
                                        try {
                                            mDeleteTaskMaps.remove(collectId);
                                            item.setState(3);
                                            mAdapter.notifyItemChanged(position);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    itemClickTag = false;
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
    }

    /**
     * 事件回调处理
     * @param paramHolder 传递参数
     */
    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        // Synchronized on the activity so concurrent callbacks do not interleave updates to the
        // adapter and the downloading flag. Only cache_download_start is handled, and its value is
        // the collect id of the task that reported.
        synchronized (this) {
            String name = paramHolder.getName();
            if ("cache_download_start".equals(name)) {
                try {
                    String collectId = (String) paramHolder.getValue();
                    CollectBook call = DownloadManager.getInstance().tasks.get(collectId);
                    if (call != null) {
                        // A row deleted from the long-press dialog keeps showing 0 progress even
                        // if the task still reports some.
                        if(mDeleteTaskMaps.containsKey(call.getCollectId())) {
                            call.setProgress(0);
                        }
                        mAdapter.refreshTxt(call);
                        // 处理状态
                        if(AppService.activeTasks.size() == 1) {
                            int status = call.getState();
                            if (status == -1 || status == 2) { // 更新按钮状态
                                DownloadManager.getInstance().setDownloading(false);
                                setDownloadStateTex();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Debounced so rapid taps on the one-click button do not toggle start and stop several times.
     * The choice rests on the shared downloading flag, not on the rows.
     */
    private  DebouncedClickListener listener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.download_manager_one_click_download_bt:
                    if(!DownloadManager.getInstance().isDownloading()) {
                        startDownloadAll(DownloadManagerActivity.this);
                    } else {
                        stopDownloadAll();
                    }
                    break;
            }
        }
    };

    /**
     * 点击监听事件
     * @param parent 点击位置
     */
    @Override
    public void onItemClick(int parent) {
        // The adapter row is used only for its collect id. The record is re-read from the LitePal
        // database so the opened book carries the stored reading data, and a row with no stored
        // record does nothing.
        try {
            // 查询本地真实数据对象
            CollectBook collectBook = DataSupport.where("collectId = ?",mAdapter.getItem(parent).getCollectId()).findFirst(CollectBook.class);
            if(collectBook != null) {
                // 如果没有首章节ID打开详情页; 否则打开阅读页
                if(TextUtils.isEmpty(collectBook.getFirstChapterId())) {
                    // With no first chapter id yet, the detail page gets a Book holding only the
                    // id. Books shelved by ImportFileActivity.newLocalBook have first chapter id
                    // 0, so they open in the reader.
                    Book book = new Book();
                    book.setId(collectBook.getCollectId());
                    Intent intent = new Intent(this, BookDetailActivity.class);
                    intent.putExtra("book", book);
                    AppNavigator.getInstance().startActivity(this,intent);
                }else{
                    Intent intent = new Intent(this, BookReadActivity.class);
                    intent.putExtra("collectBook", collectBook);
                    AppNavigator.getInstance().startActivity(this,intent);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 长按对话框
     * @param parent 长按位置
     * @return 返回
     */
    @Override
    public boolean onItemLongClick(final int position) {
        final CollectBook item = mAdapter.getItem(position);
        if(item != null) {
            final String collectId = item.getCollectId();
            final String collectName = item.getName();
            // The prompt message embeds the book name.
            String msg = AppContext.getInstance().getString(R.string.download_is_delete_txt,item.getName());
            showTipDialog(this, msg, new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    try{
                        // The id is marked before deleteTask so that later start events for it
                        // show 0 progress; the row is zeroed at once for the same reason.
                        mDeleteTaskMaps.put(collectId,collectId);
                        item.setProgress(0);
                        mAdapter.notifyItemChanged(position);
                        //执行删除操作
                        DownloadManager.getInstance().deleteTask(DownloadManagerActivity.this, collectId,collectName);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, null, false);
        }
        // Always returns true, so the long press is consumed.
        return true;
    }

    /**
     * 一键下载
     * @param context
     */
    private void startDownloadAll(final Context context) {
        boolean networkOk = ResourceUtils.isNetworkAvailable(context);
        if(networkOk) {
            // need4G records in MemoryCache, under CACHE_DOWNLOAD_4G, that the user already agreed
            // to download over mobile data. Without it, a connection other than Wi-Fi first shows
            // a confirmation dialog.
            boolean need4G = false;
            if (MemoryCache.getInstance().contains("CACHE_DOWNLOAD_4G")) {
                need4G = (boolean) MemoryCache.getInstance().get("CACHE_DOWNLOAD_4G");
            }
            boolean isWifi = ResourceUtils.isWifiConnected(context);
            if (isWifi || need4G) { // WIFI和流量下都可下载
                downloadAll();
            } else { // 流量网络
                DialogTips dialogTips = new DialogTips(context);
                dialogTips.setTitle(ResourceUtils.getString(this, R.string.cache_tips_title_txt));
                dialogTips.setMessage(ResourceUtils.getString(this, R.string.cache_tips_no_wifi_txt));
                dialogTips.setPositiveButton(ResourceUtils.getString(this, R.string.cache_tips_name_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // 流量网络缓存
                        downloadAll();
                        // Stored after confirming, so later one-click downloads on mobile data
                        // skip the dialog while the cache holds the key.
                        MemoryCache.getInstance().put("CACHE_DOWNLOAD_4G",true);
                    }
                });
                dialogTips.setNegativeButton(ResourceUtils.getString(this, R.string.main_cancel), null);
                dialogTips.show();
            }
        } else { // 无网络
            // With no network at all, the dialog only offers to open the system network settings
            // and nothing is started.
            DialogTips dialogTips = new DialogTips(context);
            dialogTips.setTitle(ResourceUtils.getString(this, R.string.cache_tips_title_txt));
            dialogTips.setMessage(ResourceUtils.getString(this, R.string.cache_tips_no_network_txt));
            dialogTips.setPositiveButton(ResourceUtils.getString(this, R.string.cache_setting_network_txt), new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    ResourceUtils.openNetworkSettings(context);
                }
            });
            dialogTips.setNegativeButton(ResourceUtils.getString(this, R.string.main_cancel), null);
            dialogTips.show();
        }
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * 下载所有任务
     */
    private void downloadAll() {
        try {
            // Each row has its own try, so one failing item does not stop the rest.
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                try {
                    CollectBook item = mAdapter.getItem(i);
                    String collectId = item.getCollectId();
                    int curStatus = item.getState();
                    // Rows already in state 0 or 3 are skipped so a running task is not started
                    // twice. Other rows are started through AppService and shown as 3 at once,
                    // without waiting for a callback.
                    if(curStatus == 0 || curStatus == 3) {
                        continue;
                    }
                    AppService.startDownload(false,item.getCollectId(),item.getName());
                    item.setState(3);
                    try{
                        // Live max and progress are copied so the row shows the task's real
                        // position right after starting.
                        CollectBook call = DownloadManager.getInstance().tasks.get(collectId);
                        if(call != null) {
                            item.setMax(call.getMax());
                            item.setProgress(call.getProgress());
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // 设置按钮样式
            mAdapter.notifyDataSetChanged();
            // Starting everything again discards all deletion marks, so restarted rows report
            // their real progress.
            mDeleteTaskMaps.clear();
            // The flag is set after the loop whether or not any row was started, so the button
            // becomes a stop button.
            DownloadManager.getInstance().setDownloading(true);
            setDownloadStateTex();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止所有任务
     */
    private void stopDownloadAll() {
        try {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                try {
                    CollectBook item = mAdapter.getItem(i);
                    String collectId = item.getCollectId();
                    int curStatus = item.getState();
                    // Mirror of downloadAll: only rows in state 0 or 3 are paused and set to 1.
                    // Each keeps the last live max and progress, so its bar stays where it
                    // stopped.
                    if(curStatus == 0 || curStatus == 3) {
                        DownloadManager.getInstance().pauseTask(item.getCollectId());
                        // 设置实时进度
                        CollectBook call = DownloadManager.getInstance().tasks.get(collectId);
                        if(call != null) {
                            try {
                                int max = call.getMax();
                                item.setMax(max);
                                int progress = call.getProgress();
                                item.setProgress(progress);
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        item.setState(1);
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // 设置按钮样式
            mAdapter.notifyDataSetChanged();
            // Cleared even if no row was running, so the button returns to the download text.
            DownloadManager.getInstance().setDownloading(false);
            setDownloadStateTex();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     *  设置下载按钮文本
     */
    private void setDownloadStateTex() {
        // The text follows only the shared downloading flag, so callers must update the flag
        // before calling.
        boolean downloading = DownloadManager.getInstance().isDownloading();
        if(!downloading) {
            mOneDownloadView.setText(ResourceUtils.getString(DownloadManagerActivity.this,R.string.download_manager_one_download_txt));
        }else{
            mOneDownloadView.setText(ResourceUtils.getString(DownloadManagerActivity.this,R.string.download_manager_one_pause_txt));
        }
    }

}
