/*
 * Gathers app-level actions as static methods: hot-patch checking and installation, app update
 * checks, male and female rank list loading, ad display, opening the weekly rank screen and
 * chapter error reporting. The update flow runs checkAppUpdate, then showUpdateDialog, then
 * downloadApk. When a download finishes, downloadApk stores the file path in preferences under the
 * URL joined with the version. On a later check, showUpdateDialog reads that key and offers
 * showInstallTips instead of downloading again. checkPatch keeps its patch list in the local
 * database, so a failed fetch still falls back to stored entries. The only shared state is the
 * timestamp that throttles chapter error reports.
 */
package com.nornenix.ebook.app.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.callback.ListCallback;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.HttpHelper.HttpMethod;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.DeviceAppUtils;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 这里集中App的Action
 */

public class AppActions {
    /**
     * Time of the last chapter error report the server accepted. reportChapterError refuses new
     * reports for 30 seconds after it. Starting at 0 lets the first report through.
     */
    private static long lastReportTime = 0;

    /**
     * 查询补丁信息,下载并安装补丁
     */
    public  static void checkPatch(final Context context) {
        // No patch work at all happens while bdingHost is empty.
        if(TextUtils.isEmpty(AdConfig.getInstance().bdingHost)){
            return;
        }

        // Everything below blocks on the network, the database and a file download, so it runs as
        // one queued task on the FIFO scheduler instead of on the caller's thread.
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result=
                            HttpHelper.requestJson(ServerUrls.getPromoUrl(),true);
                    // Only a status of 1 refreshes the stored patch list. Any other reply, or a
                    // thrown exception, skips ahead to the stored entries below, so previously
                    // saved patch rows are still used.
                    if(result!=null && result.optInt("status")==1){
                        JSONArray jsonArray = result.optJSONArray("disable");
                        // If this build's channel appears in the disable array, the whole task
                        // returns and even the stored patches are skipped.
                        if(jsonArray!=null && jsonArray.length()>0){
                            String channel = DeviceAppUtils.getUmengChannel(context);
                            int count=jsonArray.length();
                            for (int i = 0; i < count; i++) {
                                if(channel.equals(jsonArray.optString(i))){
                                    return;
                                }
                            }
                        }
                        // The stored list is replaced wholesale: old KtPatch rows are deleted
                        // before the new ones are saved. A null parse result leaves the old rows
                        // in place.
                        List<KtPatch> list= GsonDataHelper.formListToKtPatch(result);
                        if(list!=null){
                            DataSupport.deleteAll(KtPatch.class);
                            DataSupport.saveAll(list);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Picks the patch with the highest pver among those whose pbasever equals this
                // build's version code. For example, rows with pver 2 and 3 for base 40 yield pver
                // 3 when running version 40.
                String version= String.valueOf(DeviceAppUtils.getVersionCode(context));
                KtPatch patch= DataSupport.order("pver desc")
                        .where("pbasever = ?",version)
                        .findFirst(KtPatch.class);

                // No matching patch, or one whose publish type is "1", ends the task.
                if(patch==null ||"1".equals(patch.getPublishtype())){
                    return;
                }
                // Stays 0 when no record exists for this version or its data does not parse as an
                // int, so any patch with a pver of 1 or more goes on to download.
                int localPatchVersion=0;
                try {
                    CacheBean patchVersionBean= DataSupport.where("url = ?",
                            "APP_PATCH_VERSION_KEY"+version).findFirst(CacheBean.class);
                    if(patchVersionBean!=null){
                        localPatchVersion =Integer.parseInt(patchVersionBean.getData());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only a patch newer than the locally recorded version is downloaded; an equal or
                // lower pver stops here.
                if(patch.getPver()<=localPatchVersion){
                    return;
                }
                try {
                    String url=patch.getPurl();
                    // This timestamp name is kept only if extracting the last URL segment throws.
                    // For a URL ending in /p/patch_3.apk, the name becomes patch_3.apk, saved in
                    // the app's private data directory.
                    String fileName=System.currentTimeMillis()+".abc";
                    try {
                        fileName=url.substring(url.lastIndexOf("/")+1,url.length());
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    ApplicationInfo applicationInfo=AppContext.getInstance().getApplicationInfo();
                    String storePath=applicationInfo.dataDir+File.separator+fileName;
                    File file=new File(storePath);
                    boolean downloaded=FileUtils.downloadFile(url,file);
                    if(!downloaded){
                        return;
                    }

                    // The downloaded file must match the patch's MD5 before Tinker sees it. A
                    // mismatch is reported as md5Error and nothing is installed.
                    if(!patch.getPmd5().equals(ResourceUtils.md5(storePath))){
                        PatchStatReporter.getInstance().report(
                                PatchStatReporter.PatchResult.md5Error,"");
                        return;
                    }
                    TinkerInstaller.onReceiveUpgradePatch(AppContext.getInstance(), storePath);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the male rank list and turns every key/value pair of the response's data object into
     * a Rank. The callback gets null on request failure and a list otherwise, which is empty when
     * data is missing. If reading a value throws midway, the entries already added are still
     * delivered.
     */
    public static void loadMaleRankList(final Context context, final ListCallback callback) {
        HttpHelper.newRequester(context, HttpMethod.get)
                .setUrl(ServerUrls.getMaleTopMoreUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        if(callback!=null){
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonData) {
                        List<Rank> list=new ArrayList<>();
                        try {
                            JSONObject data = jsonData.optJSONObject("data");
                            if(data!=null){
                                Iterator<String> iterator=data.keys();
                                while (iterator.hasNext()){
                                    String key = iterator.next();
                                    String value=data.getString(key);
                                    Rank item=new Rank(key,value);
                                    list.add(item);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(callback!=null){
                            callback.onResult(list);
                        }
                    }
                });
    }

    /**
     * Used when a previously downloaded APK still matches the expected MD5. The dialog is set not
     * cancelable by back or outside touches, and confirming installs the file at path.
     */
    private static void showInstallTips(final Context context,final String path){
        final DialogTips dialog = new DialogTips(context);
        dialog.setTitle(ResourceUtils
                .getString(context,R.string.app_find_new_app_txt));
        dialog.setMessage(ResourceUtils
                .getString(context,R.string.app_speediness_install_txt));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelListener(null);
        dialog.setConfirmListener(new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                DeviceAppUtils.installApk(context,new File(path));
            }
        });
        dialog.show();
    }

    /**
     * Both ad methods forward to AdHelper's overloads, one keyed by a resource int and one by a
     * group id string.
     */
    public  static void showAdAt(Context context, String cid, int resource) {
        AdHelper.getInstance().showAd(context,cid,resource);
    }
    public  static void showAdById(Context context, String cid, String groupId) {
        AdHelper.getInstance().showAd(context,cid,groupId);
    }

    /**
     * Downloads the APK with a notification; an empty URL does nothing. Start and progress events
     * are ignored and a failure shows a toast. On success, the file's absolute path is stored
     * under joinPath(url, version) so showUpdateDialog can reuse it.
     */
    public  static void downloadApk(final Context context, final String version, final String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        HttpHelper.newDownloader(context)
                .setUrl(url)
                .setFileName(ResourceUtils.getString(context,R.string.app_new_txt))
                .setNotify(true)
                .start(new DownloadListener() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onProgress(long fileSize, long downloadedSize) {}

                    @Override
                    public void onSuccess(File file,String url) {
                        PreferenceHelper.getInstance().putString(joinPath(url,version), file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Exception e,String url) {
                        ToastUtils.show(context,ResourceUtils
                                .getString(context,R.string.download_faild_txt));
                    }
                });
    }

    /**
     * Builds the preference key by plain concatenation: a URL ending in app.apk with version 12
     * gives a key ending in app.apk12. Writer and reader must pass the same pair.
     */
    private static  String joinPath(final String url, final String version){
        return url+version;
    }

    /**
     * Note the crossed names: the type argument goes into the category extra and data goes into
     * the type extra.
     */
    public  static void openRankListWeek(Context context, String title, String type, String data) {
        Intent intent = new Intent(context, RankListWeekActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("category", type);
        intent.putExtra("type", data);
        context.startActivity(intent);
    }

    /**
     * 检查更新,notify为true时会toast提示
     */
    public  static void checkAppUpdate(final Context context,final boolean notify) {
        // Read before the task starts, for comparison with the server's version on the main
        // thread.
        final int currentVersion= DeviceAppUtils.getVersionCode(context);
        new AsyncTask<Void,Void,JSONObject>(){
            private LoadingDialog taskLoadingDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading dialog exists only for user-triggered checks; silent checks show
                // nothing unless an update is found.
                if(notify){
                    taskLoadingDialog = LoadingDialog.create(context, false);
                    taskLoadingDialog.show();
                }
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    String url=ServerUrls.getVersionUrl();
                    JSONObject jsonObject= HttpHelper.requestJson(url,true);
                    // Returns the newAndroid entry whose appid equals this package name. A missing
                    // data object or array throws into the catch, which returns null, the same as
                    // when nothing matches.
                    if(jsonObject!=null && jsonObject.optInt("status")==1){
                        String packageName=context.getPackageName();
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        JSONArray apps=dataJson.optJSONArray("newAndroid");
                        for (int i = 0,count=apps.length() ; i < count; i++) {
                            JSONObject item = apps.optJSONObject(i);
                            String appid=item.optString("appid");
                            if(packageName.equals(appid)){
                                return item;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if(result!=null){
                    String newApk=result.optString("new");
                    String apkUrl=result.optString("file");
                    String apkMd5=result.optString("md5");
                    String info=result.optString("info");
                    String isForce=result.optString("isForce");
                    // An empty new field defaults to "1", and a non-numeric one leaves newVersion
                    // at 1, so both offer an update only below version code 1. With current 10 and
                    // new " 12 ", the trimmed 12 is greater and the dialog shows.
                    String version=!TextUtils.isEmpty(newApk)? newApk.trim():"1";
                    int newVersion=1;
                    try {
                        newVersion=Integer.parseInt(version);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(newVersion > currentVersion){
                        // The update is treated as forced only when isForce equals yes, ignoring
                        // case.
                        showUpdateDialog(context,"yes".equalsIgnoreCase(isForce),info,apkUrl,version,apkMd5);
                    }else if(notify){
                        ToastUtils.show(context,ResourceUtils
                                .getString(context,R.string.app_new_version_txt));
                    }
                }
                // Dismissed whether or not a result arrived. A null result with notify set gives
                // no toast.
                if(notify){
                    if(taskLoadingDialog!=null){
                        taskLoadingDialog.dismiss();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * If a file for this URL and version was downloaded before and its MD5 still matches, the
     * install prompt replaces the download prompt. Otherwise a dialog shows the server's info
     * text, and confirming starts downloadApk. The cancel listener is set only when the update is
     * not forced.
     */
    private static void showUpdateDialog(final Context context, boolean force, String info, final String apkUrl, final String version, String md5){
        try {
            String key=joinPath(apkUrl,version);
            if(PreferenceHelper.getInstance().contains(key)){
                String path=PreferenceHelper.getInstance().getString(key,"");
                if(md5.equals(ResourceUtils.md5(path))){
                    showInstallTips(context,path);
                    return;
                }
            }
            final DialogTips dialog = new DialogTips(context);
            dialog.setTitle(ResourceUtils
                    .getString(context,R.string.app_find_new_app_txt));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(info);
            if(!force){
                dialog.setCancelListener(null);
            }
            dialog.setConfirmListener(new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    downloadApk(context,version,apkUrl);
                }
            });
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Same flow as loadMaleRankList against the female rank URL. The callback gets null on
     * failure; otherwise it gets one Rank per key/value pair in data, possibly empty or partial if
     * parsing throws.
     */
    public  static void loadFemaleRankList(final Context context, final ListCallback callback) {
        HttpHelper.newRequester(context, HttpMethod.get)
                .setUrl(ServerUrls.getFemaleTopMoreUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String errorMessage) {
                        if(callback!=null){
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonData) {
                        List<Rank> list=new ArrayList<>();
                        try {
                            JSONObject data = jsonData.optJSONObject("data");
                            if(data!=null){
                                Iterator<String> iterator=data.keys();
                                while (iterator.hasNext()){
                                    String key = iterator.next();
                                    String value=data.getString(key);
                                    Rank item=new Rank(key,value);
                                    list.add(item);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(callback!=null){
                            callback.onResult(list);
                        }
                    }
                });
    }

    public  static void reportChapterError(final Context context, String bookId, String chapterId) {
        // Within 30 000 ms of the last accepted report, only a toast is shown. For example, with a
        // report accepted at 0 s, a call at 10 s only toasts and a call at 31 s sends again.
        if(System.currentTimeMillis()- lastReportTime <30*1000){
            ToastUtils.show(context,ResourceUtils
                    .getString(context,R.string.tips_couple_back_txt));
        }else {
            Map<String, String> params = new HashMap<>();
            params.put("action", "error");
            params.put("chapterid", chapterId);
            params.put("bookid", bookId);
            // POSTs action error with the book and chapter ids, showing the requester's loading
            // indicator; a failure toasts the requester's error message.
            HttpHelper.newRequester(context, HttpMethod.post)
                    .setShowLoading(true).setUrl(ServerUrls.getBookActionUrl7())
                    .setParams(params).execute(new JsonCallback() {
                @Override
                public void onFailure(String errorMessage) {
                    ToastUtils
                            .show(context,errorMessage);
                }

                @Override
                public void onSuccess(JSONObject jsonData) {
                    try {
                        JSONObject data = jsonData.optJSONObject("data");
                        // Only a result of 1 starts the cooldown and shows the server's info text
                        // in a dialog. A missing data object or non-numeric result throws into the
                        // catch and shows nothing.
                        int result = Integer.parseInt(data.optString("result"));
                        if (result==1) {
                            lastReportTime = System.currentTimeMillis();
                            String info = jsonData.optString("info");
                            final DialogTips dialog = new DialogTips(context);
                            dialog.setTitle(ResourceUtils
                                    .getString(context,R.string.tips_tip_title_txt));
                            dialog.setMessage(info);
                            dialog.setConfirmListener(null);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            ToastUtils.show(context,ResourceUtils
                                    .getString(context,R.string.tips_couple_back_faild_txt));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
