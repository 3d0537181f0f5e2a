/*
 * Holds the signed-in user as a lazily created singleton, seeded from the first User row in the
 * local database. Login runs a blocking request, moved off the main thread when needed. It then
 * stores the user, signs the same name into the comment SDK and posts a login_action event with
 * the toast flag and message on EventBus. Logout clears local user data, collected books,
 * downloads and the cache directory. It then clears the user and posts the login event with no
 * message, plus a refresh_shelf_book event.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.bean.DownloadBean;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UserManager {
    private User user;
    private static UserManager instance;
    /**
     * Loading dialog shown while logout's background work runs.
     */
    private static LoadingDialog loadingDialog;

    private UserManager(){
        loadUser();
    }

    /**
     * Double-checked creation; the constructor reads the stored user once.
     */
    public static UserManager getInstance(){
        if(instance==null){
            synchronized (UserManager.class){
                if(instance==null){
                    instance=new UserManager();
                }
            }
        }
        return instance;
    }
    /**
     * Subscribers receive the toast flag and the message as the event's values; logout posts false
     * and null.
     */
    private void postLoginEvent(boolean toast,String message){
        ParamHolder param=new ParamHolder();
        param.setName("login_action");
        param.setValues(toast,message);
        EventBus.getDefault().post(param);
    }
    /**
     * The login request is synchronous, so callers go through loginAndNotify to keep it off the
     * main thread.
     */
    private void doLogin(User user,boolean toast){
        Map<String,String> parameterMap=new HashMap<>();
        parameterMap.put("action","login");
        parameterMap.put("username",user.getName());
        parameterMap.put("password",user.getPwd());
        parameterMap.put("usecookie","43200");
        String url= ServerUrls.getLoginUrl();
        JSONObject jsonObject= HttpHelper.requestJson(url,parameterMap);
        // A null response or missing data object reports the localized failure text. A status
        // other than 1 passes the server's Message through instead.
        if(jsonObject==null){
            postLoginEvent(toast,ResourceUtils.getString(AppContext.getInstance(),R.string.login_failed_txt));
            return;
        }
        try {
            JSONObject data=jsonObject.optJSONObject("data");
            if(data==null){
                postLoginEvent(toast,ResourceUtils.getString(AppContext.getInstance(),R.string.login_failed_txt));
                return;
            }
            String message=data.optString("Message");
            int status=data.optInt("Status");
            if(status!=1){
                postLoginEvent(toast,message);
               return;
            }
            try {
                // Stores the credentials on the held instance, or a new one, so getUser and
                // isLoggedIn see the signed-in user right away.
                if(this.user==null){
                    this.user=new User();
                }
                this.user.setName(user.getName());
                this.user.setPwd(user.getPwd());
                this.user.setUserid("1");
                this.user.delete();
                this.user.save();
                // the comment service signs the same user in (logout signs it out)
                AccountInfo info = new AccountInfo();
                info.isv_refer_id = info.nickname = user.getName();
                info.img_url = info.profile_url = "";
                SampleApplicationLike.getAppClient().getCyanSdk().setAccountInfo(info, new CallBack() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void error(CyanException e) {
                        e.printStackTrace();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            // A failure while saving or setting the comment account is only logged, and the event
            // is still posted with the server message.
            postLoginEvent(toast,message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUser(){
        try {
            user= DataSupport.findFirst(User.class);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels pending bookshelf page requests first, then does all clean-up on a background thread
     * behind the loading dialog.
     */
    public void logout(final Activity context) {
        HttpHelper.cancelRequests(ServerUrls.getBookshelfPageUrl());
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The server's logout response is ignored; local data is cleared regardless.
                HttpHelper.requestString(ServerUrls.getLogoutUrl());
                try {
                    PreferenceHelper.getInstance().removeKey("SP_GET_MY_BOOKLIST_DATA_KEY");
                    List<CollectBook> collects =DataSupport.findAll(CollectBook.class);
                    // Each collected book is removed through BookshelfManager before the
                    // CollectBook rows are deleted below.
                    for (CollectBook item:collects){
                        BookshelfManager.getInstance().removeCollect(item.getCollectId());
                    }
                    MemoryCache.getInstance().setEnabled(false);
                    DataSupport.deleteAll(BookMark.class);
                    DataSupport.deleteAll(User.class);
                    DataSupport.deleteAll(CollectBook.class);
                    DataSupport.deleteAll(ChapterBean.class);
                    DataSupport.deleteAll(CreateBookList.class);
                    DataSupport.deleteAll(BookElement.class);
                }catch (Exception exception){
                    exception.printStackTrace();
                }
                // Download and cache clean-up sits in its own try, so a failure in the data
                // clean-up above does not skip it.
                try {
                    DataSupport.deleteAll(DownloadBean.class);
                    DataSupport.deleteAll(CacheFailedBean.class);
                    DownloadManager.getInstance().setEnabled(false);
                    DownloadManager.getInstance().cancelAll();
                    DownloadManager.getInstance().clear();
                    File store=new File(StoragePaths.getCachePath());
                    FileUtils.deleteFile(store.getAbsolutePath());
                }catch (Exception exception){
                    exception.printStackTrace();
                }
                // The user is cleared and both events are posted from this background thread.
                UserManager.this.user=null;
                postLoginEvent(false,null);
                ParamHolder param=new ParamHolder();
                param.setName("refresh_shelf_book");
                EventBus.getDefault().post(param);
               try {
                   SampleApplicationLike.getAppClient().getCyanSdk().logOut();
               }catch (CyanException e){
                   e.printStackTrace();
               }
                return null;
            }

            @Override
            protected void onPostExecute(Void success) {
                super.onPostExecute(success);
                try {
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                    }
                    ToastUtils.show(context,ResourceUtils.getString(context,R.string.main_logout_success_txt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Login whose event carries false as the toast flag.
     */
    public void login(final User user){
        loginAndNotify(user,false);
    }
    public void loginAndNotify(final User user,final boolean toast) {
        if(user==null){
            return;
        }
        // On the main thread, the blocking doLogin is queued on the FIFO scheduler; on any other
        // thread it runs directly.
        if(Looper.myLooper()==Looper.getMainLooper()){
            FifoTaskScheduler.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    doLogin(user,toast);
                }
            });
        }else {
            doLogin(user,toast);
        }
    }
    /**
     * Builds a User from the entered credentials and logs in with true as the event's toast flag.
     */
    public void loginWithCredentials(String username,String pwd){
        User user = new User();
        user.setName(username);
        user.setPwd(pwd);
        this.loginAndNotify(user,true);
    }

    public boolean isLoggedIn(){
        return user!=null;
    }
    /**
     * Falls back to reading the database when no user is held. isLoggedIn does not, so it reports
     * only the in-memory state.
     */
    public User getUser(){
        if(user==null){
            loadUser();
        }
        return user;
    }
    public String getUserName() {
        return isLoggedIn()?user.getName():"";
    }

}
