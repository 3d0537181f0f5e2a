/*
 * Settings screen that shows the app version and the reading-cache size, with actions to check for
 * updates and to clear two kinds of cache. initView fills the version label right away and
 * measures the cache directory on FifoTaskScheduler, posting the size back to the UI thread. Each
 * clear action first asks for confirmation through showTipDialog. It then runs an AsyncTask on the
 * thread pool, and the pre and post steps of both tasks share one lazily created loadingDialog.
 * Clearing the disk cache also refreshes the size label when it finishes.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.config.BookCacheManager;
import com.nornenix.ebook.app.config.DownloadManager;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.DeviceAppUtils;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.io.File;

import org.litepal.crud.DataSupport;

/**
 * 设置页
 */

public class SetActivity extends BaseActivity {
    /**版本号*/
    private TextView versionText;
    /**阅读缓存*/
    private TextView cacheSizeText;

    /**加载进度*/
    private LoadingDialog loadingDialog;

    @Override
    protected void onEventCallback(ParamHolder ph) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    /**按钮监听*/
    private  DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            // The update check starts at once, while the two clear actions run only after the user
            // confirms the tip dialog; clicks on any other view fall through all branches and do
            // nothing.
            if (v.getId() == R.id.set_checknew_layout){ //版本号
                checkUpdate();
            }else if(v.getId() == R.id.clear_disk_cache_layout){ //阅读缓存
                showTipDialog(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearDiskCache();
                    }
                });
            }else if(v.getId() == R.id.clear_other_cache_layout){ //其他缓存
                showTipDialog(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_other_cache_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearOtherCache();
                    }
                });
            }
        }
    };

    private void initView() {
        initTopBarOnlyTitle(R.id.set_actionbar, R.string.setting_title_txt);
        versionText = findViewById(R.id.set_soft_version_txt);
        cacheSizeText = findViewById(R.id.set_disk_cache_size_txt);
        // The label starts as "v" plus the version name. A CacheBean row whose url is
        // APP_PATCH_VERSION_KEY followed by the version code can append a patch number. For
        // example, versionName 1.4.0, versionCode 14 and a row with url APP_PATCH_VERSION_KEY14
        // and data "3" give "v1.4.0_3".
        String versionName = "v" + DeviceAppUtils.getVersionName(this);
        int versionCode = DeviceAppUtils.getVersionCode(this);
        try {
            StringBuilder builder = new StringBuilder();
            CacheBean cacheBean = DataSupport.where("url = ?", builder.append("APP_PATCH_VERSION_KEY").append(String.valueOf(versionCode)).toString()).findFirst(CacheBean.class);
            // With no matching row the plain label stays. Data that is not an integer makes
            // parseInt throw; the catch logs it, and the label still shows without a suffix.
            if (cacheBean != null) {
                int version = Integer.parseInt(cacheBean.getData());
                versionName = versionName + "_" + version;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionText.setText(versionName);
        findViewById(R.id.set_checknew_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_disk_cache_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_other_cache_layout).setOnClickListener(clickListener);
        //计算阅读缓存大小
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(StoragePaths.getCachePath());
                    final String size = FileUtils.formatSize(FileUtils.getFileSize(file));
                    final Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            cacheSizeText.setText(size);
                        }
                    };
                    runOnUiThread(callback);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**检查更新*/
    private void checkUpdate(){
        AppActions.checkAppUpdate(this, true);
    }

    /**
     * 清除磁盘缓存
     */
    private void clearDiskCache(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // loadingDialog is shared with clearOtherCache, so whichever task runs first
                // creates it and sets the clearing message; later runs only show it again.
                if(loadingDialog == null){
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // The steps run in a fixed order. The book cache manager is cleared first.
                    // Downloads are paused before the cache directory's files are deleted. Then
                    // every CollectBook row gets progress 0 and state 1, the failed-download
                    // records are dropped, and downloads resume. One try covers all of these, so
                    // the first exception ends the sequence at that step.
                    BookCacheManager.getInstance().clearCache(null);
                    DownloadManager.getInstance().pauseAll();
                    //清除缓存目录下的文件
                    FileUtils.deleteFile(new File(StoragePaths.getCachePath()).getAbsolutePath());
                    //清除本地书籍缓存记录
                    ContentValues values = new ContentValues();
                    values.put("progress", 0);
                    values.put("state", 1);
                    // updateAll with no condition touches every CollectBook row, not only those
                    // that have cached content.
                    DataSupport.updateAll(CollectBook.class, values);
                    //清除下载失败的书籍
                    DataSupport.deleteAll(CacheFailedBean.class);
                    DownloadManager.getInstance().resumeAll();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try{
                    // This runs on the UI thread after the background work. The directory is
                    // measured again so the label shows what is left in the cache path after
                    // deletion.
                    loadingDialog.dismiss();
                    File file = new File(StoragePaths.getCachePath());
                    long size = FileUtils.getFileSize(file);
                    cacheSizeText.setText(FileUtils.formatSize(size));
                    ToastUtils.show(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks
        // instead of queuing it on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 清除其他缓存
     */
    private void clearOtherCache(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if(loadingDialog == null){
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // Only CacheBean rows whose clear column equals the string "true" are deleted;
                    // all other rows are kept. The size label is not refreshed here, since this
                    // removes database rows rather than files in the cache directory.
                    DataSupport.deleteAll(CacheBean.class, "clear = ?", "true");
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try{
                    loadingDialog.dismiss();
                    ToastUtils.show(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
