/*
 * Manages a downloadable native text-to-speech plugin and the single SpeechEngine that the
 * reader's speech calls go through. prepareEngine starts the engine if the plugin is already
 * installed; otherwise it asks to download it, fetching plugin info first if no plugin URL is
 * known yet. A confirmed download runs downloadPlugin, then installPlugin, then initEngine with
 * autoPlay set. initEngine copies the plugin into app-private storage, loads its native libraries
 * once per process, builds the engine and reports the outcome to the listener. The speech methods
 * lock the instance and forward to the engine, so they need initEngine to have finished first.
 */
package com.nornenix.ebook.app.tts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.io.File;
import java.util.List;

/**
 * Process-wide holder; code reaches it through getInstance, even from inside its own background
 * callbacks.
 */
public class TtsPluginManager {

    private static TtsPluginManager instance;
    /**
     * Assigned on a background thread by initEngine and replaced on every call. Before that it is
     * null, so the delegating methods throw inside their try blocks, log the error, and speak or
     * batchSpeak return -1.
     */
    private SpeechEngine engine;

    /**
     * Written by searchAppDir and read back by findAppDir. It keeps its value between calls.
     */
    private String appPath;

    /**
     * Gates copyPluginToData and the native loads so they run once per process. loadNativeLib
     * clears it again when a load throws.
     */
    private boolean soLoaded = false;

    /**
     * Mirrors the "is_download_plugin" preference: prepareEngine reads it and a successful install
     * writes it.
     */
    private boolean pluginDownloaded;
    /**
     * True from the start of downloadPlugin until a download error or the end of installPlugin.
     * prepareEngine checks it so a second download is not started.
     */
    private boolean downloading;

    private TtsPluginManager(){

    }

    /**
     * Creates the instance on first use; the synchronized block keeps two first callers from each
     * building one.
     */
    public static TtsPluginManager getInstance(){
        if(instance==null){
            synchronized(TtsPluginManager.class){
                if(instance==null){
                    instance = new TtsPluginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the recursive search and returns the "app" path it recorded.
     */
    private String findAppDir(File parent){
        searchAppDir(parent);
        return appPath;
    }

    /**
     * Installs a downloaded archive, then starts the engine. Example: if the archive unpacks to
     * <pluginDir>/<name>/x/app, every entry of app/src/main/assets is copied into
     * <pluginDir>/BaiduPlugin. Each entry of app/src/main/jniLibs is copied to
     * BaiduPlugin/<entry>, which gives the per-CPU-type directories that loadNativeLib later looks
     * in.
     */
    private void installPlugin(final Context context, final File file, final SpeechEngine.SpeechListener listener){
        new AsyncTask<Void,Void,Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String name = FileUtils.getFileName(file);
                    // Unpacks into a directory named after the downloaded file, inside the plugin
                    // directory.
                    File sf = new File(StoragePaths.getInstance().getPluginDir(),name);
                    if(!sf.exists()){
                        sf.mkdirs();
                    }
                    FileUtils.extractZip(file,sf);

                    File target = new File(StoragePaths.getInstance().getPluginDir(),"BaiduPlugin");
                    if(!target.exists()){
                        target.mkdirs();
                    }
                    String path = findAppDir(sf);

                    // If no "app" directory was found, the method returns false and onPostExecute
                    // shows the download-failed toast.
                    if(!TextUtils.isEmpty(path)){

                        String jniDir = path+ File.separator+"src"+File.separator+"main"+File.separator+"assets";
                        File targetDir = new File(jniDir);
                        for(File f:targetDir.listFiles()){
                            FileUtils.copyFile(f,new File(target,f.getName()));
                        }
                    }else{
                        return false;
                    }

                    String dirPath = path+ File.separator+"src"+File.separator+"main"+File.separator+"jniLibs";
                    File so = new File(dirPath);
                    for(File f:so.listFiles()){
                        FileUtils.copyDirectory(f.getAbsolutePath(),target+File.separator+f.getName());
                    }

                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        sf.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Persisting the flag lets prepareEngine later treat the plugin as installed
                    // without downloading again.
                    pluginDownloaded = true;
                    PreferenceHelper.getInstance().putBoolean("is_download_plugin",pluginDownloaded);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Failure only shows a toast. Success starts the engine with autoPlay true, so the
                // listener can begin speaking at once. Both paths clear downloading.
                if(!aBoolean){
                    ToastUtils.show(context, ResourceUtils.getString(context,R.string.book_recode_plugin_download_failed_txt));
                }else{
                    getInstance().initEngine(context,listener,true);
                }
                downloading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads <private jniLibs>/BaiduPlugin/<cpuType>/<libName> if that file exists; a missing file
     * is skipped silently.
     */
    private void loadNativeLib(String cpuType,String libName){

        File rootDir;
        try {
            rootDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            try{
                String libPath = rootDir+File.separator+"BaiduPlugin"+ File.separator+cpuType+File.separator+libName;
                File file = new File(libPath);
                if(file.exists()){
                    System.load(file.getAbsolutePath());
                }
            }catch (Throwable e){
                // Reached when System.load throws, for example with an UnsatisfiedLinkError. It
                // clears soLoaded and tries the same library in the other CPU-type directories.
                // Example: if arm64-v8a fails and the directory list is [armeabi, arm64-v8a],
                // armeabi is tried. The loop stops at the first other directory whose attempt does
                // not throw, whether or not the file was there.
                e.printStackTrace();
                soLoaded = false;
                // 当前 CPU 架构加载失败时，尝试其他架构目录下的同名库
                File f = new File(rootDir+File.separator+"BaiduPlugin");
                String[] subs = f.list();
                for(String n:subs){
                    if(!n.equals(cpuType)){
                        try{
                            String libPath = rootDir+File.separator+"BaiduPlugin"+File.separator+n+File.separator+libName;
                            File file = new File(libPath);
                            if(file.exists()){
                                System.load(file.getAbsolutePath());
                            }
                            break;
                        }catch (Throwable t){
                            t.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with the plugin URL in its message. On confirm, if
     * AppSettings reports the plugin as downloaded, its plugin file is passed to downloadPlugin at
     * once. Otherwise getPluginFile is first called off the main thread, and then called again on
     * the main thread to get the value handed to downloadPlugin.
     */
    private void promptDownload(final Context context, final SpeechEngine.SpeechListener listener){
        showTips(context, ResourceUtils.getString(context,R.string.book_recode_tts_download_plugin_txt,AppSettings.getInstance().getPluginUrl()), new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                if(AppSettings.getInstance().isPluginDownloaded()){
                    getInstance().downloadPlugin(context,AppSettings.getInstance().getPluginFile(),listener);
                }else{
                    new AsyncTask<Void,Void,Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            AppSettings.getInstance().getPluginFile();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            getInstance().downloadPlugin(context,AppSettings.getInstance().getPluginFile(),listener);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        },null,false);
    }

    /**
     * Searches depth-first and does not descend into a matched directory. Because sibling loops
     * keep going, the last "app" directory found in listing order is the one kept in appPath.
     */
    private void searchAppDir(File file) {
        if (file == null || !file.isDirectory())
            return;
        if ("app".equals(file.getName())) {
            appPath = file.getAbsolutePath();
            return;
        }
        File[] files = file.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            searchAppDir(files[i]);
        }
    }


    /**
     * 将语音插件复制到应用私有目录
     */
    private void copyPluginToData() {

        try {
            File rootDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            // Copies the plugin only when the private copy is absent. An existing private copy is
            // kept as it is, even if the external plugin directory has changed since.
            File f = new File(rootDir+ File.separator+"BaiduPlugin");
            if(!f.exists()){
                FileUtils.copyDirectory(StoragePaths.getInstance().getPluginDir()+File.separator+"BaiduPlugin",rootDir+File.separator+"BaiduPlugin");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the engine's batch result, or -1 if the call throws.
     */
    public int batchSpeak(List<SpeechSynthesizeBag> bags){
        synchronized(this){
            try {
                return engine.batchSynthesize(bags);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    public void setSpeaker(String type){
        synchronized(this){
            try {
                engine.setVoice(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides between starting the engine, reporting a download already in progress, or prompting
     * for a download.
     */
    public void prepareEngine(final Context context, final SpeechEngine.SpeechListener listener){

        try {
            pluginDownloaded = PreferenceHelper.getInstance().getBoolean("is_download_plugin",false);
            File rootDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            boolean file1 = new File(rootDir+File.separator+"BaiduPlugin").exists();
            File file = new File(StoragePaths.getInstance().getPluginDir()+ File.separator+"BaiduPlugin");
            boolean file2 = false;
            // An existing but empty external BaiduPlugin directory does not count as installed.
            if(file.exists() && file.listFiles().length>0){
                file2 = true;
            }
            // All three checks must pass. Example: the flag is true and the external copy is full,
            // but the private copy is missing, so the download path is taken.
            boolean isExist = file1 && file2 && pluginDownloaded;
            if(isExist){
                getInstance().initEngine(context, listener, false);
            }else{
                if(downloading){
                    ToastUtils.show(context,ResourceUtils.getString(context,R.string.book_recode_download_in_txt));
                }else{
                    // No plugin URL is known yet, so plugin info is fetched in the background
                    // before prompting. The loading indicator needs a BookReadActivity context;
                    // with any other context the cast fails, the error is caught, and the prompt
                    // still appears.
                    if(TextUtils.isEmpty(AppSettings.getInstance().getPluginUrl())){
                        new AsyncTask<Void,Void,Void>(){
                            @Override
                            protected Void doInBackground(Void... params) {
                                AppSettings.getInstance().fetchPluginInfo();
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                try {
                                    ((BookReadActivity)context).hideLoading();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                promptDownload(context,listener);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                try {
                                    ((BookReadActivity)context).showLoading();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        promptDownload(context,listener);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the engine in the background. autoPlay is passed through unchanged to the listener.
     */
    public void initEngine(final Context context, final SpeechEngine.SpeechListener listener, final boolean autoPlay){
        new AsyncTask<Void,Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                if(!soLoaded){
                    copyPluginToData();
                }
                if(!soLoaded){
                    String type = Build.CPU_ABI;
                    // Set before loading. Any load that throws resets it to false, so the value
                    // left at the end shows whether all four loads ran without an error.
                    soLoaded = true;
                    loadNativeLib(type,"libBDSpeechDecoder_V1.so");
                    loadNativeLib(type,"libgnustl_shared.so");
                    loadNativeLib(type,"libbd_etts.so");
                    loadNativeLib(type,"libbdtts.so");
                }
                // A new engine is created on every call, even when the libraries were already
                // loaded.
                engine = new SpeechEngine(context, listener);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    ((BookReadActivity)context).showLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    ((BookReadActivity)context).hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a network connection the result is always reported as success. Offline, the
                // result is soLoaded, so a library load that threw gives false.
                if(ResourceUtils.isNetworkAvailable(AppContext.getInstance())){
                    listener.onInitResult(true,autoPlay);
                }else{
                    listener.onInitResult(soLoaded,autoPlay);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks a download as running before it starts; the downloader shows its own progress dialog.
     * onSuccess hands the file to installPlugin, and onError clears the flag so prepareEngine can
     * offer the download again.
     */
    public void downloadPlugin(final Context context, String url, final SpeechEngine.SpeechListener listener){
        downloading = true;
        HttpHelper.newDownloader(context).setUrl(url).setFileName(ResourceUtils.getString(context, R.string.book_recode_tts_plugin_txt)).setShowDialog(true).start(new DownloadListener() {
            @Override
            public void onStart() {
                ToastUtils.show(context,ResourceUtils.getString(context,R.string.book_recode_plugin_download_begin_txt));
            }

            @Override
            public void onProgress(long progress, long total) {

            }

            @Override
            public void onSuccess(File src, String fileName) {
                getInstance().installPlugin(context,src,listener);
            }

            @Override
            public void onError(Exception error, String msg) {
                ToastUtils.show(context,ResourceUtils.getString(context,R.string.book_recode_plugin_download_failed_txt));
                downloading = false;
            }
        });
    }

    /**
     * The context must be an Activity. If the cast fails, the error is caught and no dialog
     * appears. The dialog is also skipped while the Activity is finishing. With cancelAble false,
     * both back-press and outside-touch dismissal are turned off.
     */
    protected void showTips(final Context context, String message,DialogTips.ConfirmListener confirm,DialogTips.CancelListener cancel,boolean cancelAble) {
        try {

            DialogTips dialog = new DialogTips(context);
            dialog.setMessage(message);
            dialog.setCancelListener(cancel);
            dialog.setConfirmListener(confirm);
            if(!cancelAble){
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            if(!((Activity)context).isFinishing()){
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other delegating methods, this locks the instance, so engine calls never overlap
     * with each other.
     */
    public void setOutputDir(String outputDir){
        synchronized(this){
            try {
                engine.setOutputDir(outputDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the engine; a throw, including one from a missing engine, is logged and ignored.
     */
    public void stop(){
        synchronized(this){
            try {
                engine.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The speed value goes to the engine unchanged; this class does no range check.
     */
    public void setSpeed(int speed){
        synchronized(this){
            try {
                engine.setSpeed(speed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the engine's result for the text, or -1 if the call throws.
     */
    public int speak(String text){
        synchronized(this){
            try {
                return engine.speak(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Releases the engine but leaves the field set. A later initEngine replaces the engine, and
     * soLoaded stays as it was.
     */
    public void release(){
        synchronized(this){
            try {
                engine.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
