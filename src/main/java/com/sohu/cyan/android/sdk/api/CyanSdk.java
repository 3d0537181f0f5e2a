/*
 * Entry point for a comment service client. A singleton from getInstance holds the login token,
 * cached user info and a per-install uuid. Each method that sends a request fills a parameter map,
 * wraps it in a CyanRequest for a fixed endpoint and runs it through HttpExcuter with a
 * CyanRequestListener. register saves the app id, key and redirect URL and sets the static config,
 * which initPicResource reads only when the first instance is built, so register must come first.
 * setAccountInfo logs in through loginSSO, which saves a token that getInstance reloads when
 * present and logOut erases. Other methods build toolbar, button and input views or start
 * activities.
 */
package com.sohu.cyan.android.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.activity.CyanCommentActivity;
import com.sohu.cyan.android.sdk.activity.CyanPostCommentActivity;
import com.sohu.cyan.android.sdk.activity.OAuthActivity;
import com.sohu.cyan.android.sdk.activity.RepliesActivity;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequest;
import com.sohu.cyan.android.sdk.http.CyanRequest.RequestType;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.HttpExcuter;
import com.sohu.cyan.android.sdk.http.response.AttachementResp;
import com.sohu.cyan.android.sdk.http.response.CommentActionResp;
import com.sohu.cyan.android.sdk.http.response.CommentReplyResp;
import com.sohu.cyan.android.sdk.http.response.CommentShareResp;
import com.sohu.cyan.android.sdk.http.response.ScoreCommentsResp;
import com.sohu.cyan.android.sdk.http.response.ScoreResp;
import com.sohu.cyan.android.sdk.http.response.SohuPlusBaseResp;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicCommentsResp;
import com.sohu.cyan.android.sdk.http.response.TopicCountResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;
import com.sohu.cyan.android.sdk.http.response.TopicsCountResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.sohu.cyan.android.sdk.http.response.UserReplyResp;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.CommentBtn;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.CountView;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.TextButton;
import com.sohu.cyan.android.sdk.ui.cmttoolbar.ToolBarLayout;
import com.sohu.cyan.android.sdk.util.CollectionUtils;
import com.sohu.cyan.android.sdk.util.HmacSha1Util;
import com.sohu.cyan.android.sdk.util.BitmapUtils;
import com.sohu.cyan.android.sdk.util.UvStatReporter;
import com.sohu.cyan.android.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 畅言集成的入口类。
 *
 */
public class CyanSdk {
    /**
     * Action sent by commentAction as the numeric action_type parameter; DING is sent as 1 and CAI
     * as 2.
     */
    public enum CommentActionType {
        DING(1), CAI(2);

        private int val;

        CommentActionType(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * Created once in getInstance from the first context passed in; logOut uses it to sync cookie
     * removal, so logOut needs getInstance to have run.
     */
    private CookieSyncManager             cookieSyncManager;
    // 请求后台的token
    private AccessToken               accessToken;
    // 客户方的用户信息
    private AccountInfo               accountInfo;
    /**
     * Cache of the logged-in user's info, filled by getUserInfo; setAccessToken and logOut reset
     * it to null so the next getUserInfo call fetches it again.
     */
    private UserInfoResp userInfo           = null;

    public final static int           COUNT_VIEW_ID         = 9001;

    public final static int           TEXT_VIEW_ID          = 9002;

    public final static int           SHARE_TITLE_ID        = 9003;

    public final static int           COMMENT_BTN_ID        = 9004;

    public static int                 OAUTH_RESULT_CODE     = 60001; // 认证返回时需要使用

    /**
     * Root of external storage, set by the static block only when media is mounted; otherwise it
     * stays null.
     */
    private static File               sdDir;

    /**
     * Shared by the singleton and the static helpers. Every getInstance call overwrites it with
     * the latest context, and getCookie and setCookie dereference it, so they need getInstance to
     * have run first.
     */
    private static Context context                 = null;

    /**
     * The cyan directory under sdDir; null when external storage was not mounted at class load.
     */
    private static File               tempDir;

    /**
     * The single instance, created under the class lock in getInstance and reused by every later
     * call.
     */
    private static CyanSdk cyanSdk;

    /**
     * Set by register; initPicResource, getAnonymousUserInfo and register's own checks read it, so
     * register has to run before any of them.
     */
    public static Config config;

    /**
     * Icons filled by initPicResource, mostly from assets named after each field; all of them
     * remain null if config was null when the first instance was built.
     */
    public static Bitmap ico01;
    public static Bitmap ico03;
    public static Bitmap ico05;
    public static Bitmap ico07;
    public static Bitmap ico09;
    public static Bitmap ico11;
    public static Drawable ico14;
    public static Drawable ico16;
    public static Drawable ico18;
    public static Drawable ico19;
    public static Bitmap ico20;
    public static Bitmap ico21;
    public static Drawable ico22;
    public static Bitmap ico23;
    public static Bitmap ico24;
    public static Drawable ico27;
    public static Drawable ico28;
    public static Drawable ico29;
    public static Drawable ico30;
    public static Drawable ico31;
    public static Bitmap ico32;
    public static Bitmap ico33;
    public static Drawable ico34;
    public static Drawable ico35;
    public static Bitmap ico37;

    /**
     * Per-install id, read from the uuid preferences or generated and saved on the first
     * getInstance; it is sent with each UV stat report.
     */
    private String                    uuid;

    static {
        // Runs once when the class loads. Only when external storage is mounted does it create the
        // cyan directory under its root; deleteOnExit is registered before mkdirs creates it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断sd卡是否存在
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录

            tempDir = new File(sdDir.getAbsolutePath() + "/cyan");
            tempDir.deleteOnExit();
            tempDir.mkdirs();
        }
    }

    /**
     * Private, so instances come only from getInstance; it stores the context in the shared static
     * field.
     */
    private CyanSdk(Context context){
        CyanSdk.context = context;
    }


    /**
     * Turns eight hex digits into two UTF-16 chars, four digits each; e.g. D83DDE00 gives the
     * chars 0xD83D and 0xDE00. Null or any other length is returned unchanged, and eight
     * characters that are not hex make Integer.decode throw NumberFormatException.
     */
    public static String convertString2Unicode(String unicodeStr) {
        if (unicodeStr != null && unicodeStr.length() == 8) {
            return new String(
                    new char[] { (char) Integer.decode("0x" + unicodeStr.substring(0, 4)).intValue(),
                            (char) Integer.decode("0x" + unicodeStr.substring(4, 8)).intValue() });
        } else {
            return unicodeStr;
        }
    }


    /**
     * Replaces each [emoji:XXXXXXXX] marker with the chars it encodes and copies the other text as
     * is; e.g. hi[emoji:D83DDE00]! keeps hi and ! around two chars. src must not be null, since
     * Pattern.matcher throws on null.
     */
    public static String unmaskEmoji(String src) {
        StringBuffer buffer = new StringBuffer();
        // The \w{8} part matches any eight word characters, so a non-hex run such as zzzzzzzz
        // still matches and then makes convertString2Unicode throw.
        String pattern = "\\[emoji:\\w{8}\\]";
        Pattern pt = Pattern.compile(pattern);
        Matcher mc = pt.matcher(src);
        while (mc.find()) {
            String str = mc.group();
            // The prefix [emoji: is 7 chars long and the closing bracket is dropped, so a 16-char
            // marker yields substring(7, 15), the eight digits.
            mc.appendReplacement(buffer, convertString2Unicode(str.substring(7, str.length() - 1)));
        }
        mc.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 获取畅言絮说sdk实例,对象单例
     *
     * @return CyanSdk 畅言絮说sdk实例
     */
    public static CyanSdk getInstance(Context context) {
        // Creation, icon loading, cookie manager setup and uuid lookup happen once under the class
        // lock. A failure while loading icons is only logged, so the instance is still created and
        // returned.
        synchronized (CyanSdk.class) {
            if (cyanSdk == null) {
                cyanSdk = new CyanSdk(context);
                try {
                //初始化图片资源
                initPicResource(context);} catch (Exception e){
                    Log.e("cyan","init pic resource error");
                }
                cyanSdk.cookieSyncManager = CookieSyncManager.createInstance(context);
                // The uuid is generated once per install and kept in the uuid preferences, so it
                // stays the same across launches; an existing value is reused.
                SharedPreferences shared = context.getSharedPreferences("uuid", Activity.MODE_PRIVATE);
                if (shared.contains("uuid")) {
                    cyanSdk.uuid = shared.getString("uuid", "");
                } else {
                    cyanSdk.uuid = UUID.randomUUID().toString();
                    SharedPreferences.Editor ed = shared.edit();
                    ed.putString("uuid", cyanSdk.uuid);
                    ed.commit();
                }
            }
        }
        // Runs on every call, outside the lock. When the accesstoken preferences hold a token, as
        // written by loginSSO, it replaces the in-memory token with a new AccessToken built from
        // them; when they don't, any in-memory token is kept.
        SharedPreferences shared = context.getSharedPreferences("accesstoken", Activity.MODE_PRIVATE);
        if (shared.contains("access_token")) {
            cyanSdk.accessToken = new AccessToken();
            cyanSdk.accessToken.access_token = shared.getString("access_token", "");
            cyanSdk.accessToken.expired_in = shared.getLong("expired_in", 0);
        }

        // Rewrites the static context on every call, so later views, toasts and preference reads
        // use the context passed most recently.
        cyanSdk.context = context;
        return cyanSdk;
    }

    // 添加底部评论栏。
    public void addCommentToolbar(Activity activity, String topicSourceId, String topicTitle, String shareTitle) {
        // android.R.id.content is the frame holding the activity's content view, so its first
        // child is the root layout given to setContentView.
        ViewGroup rootViewGroup = activity.findViewById(android.R.id.content);
        // Must be called after setContentView; otherwise getChildAt(0) returns null and the next
        // call fails with NullPointerException.
        ViewGroup createView = (ViewGroup) rootViewGroup.getChildAt(0);
        addCommentToolbar(createView, topicSourceId, topicTitle, shareTitle);
    }

    public void addCommentToolbar(ViewGroup createView, String topicSourceId, String topicTitle, String shareTitle) {
        // getToolBar needs an Activity, so the view's context must be one. The toolbar is built,
        // and its topic load started, before the parent type is checked.
        LinearLayout linearLayout = getToolBar((Activity) createView.getContext(), topicSourceId, topicTitle, shareTitle);
        // In a RelativeLayout the toolbar spans the full width and is pinned to the bottom-left
        // edge of the parent.
        if (createView instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            createView.addView(linearLayout, params);

        }
        // In a LinearLayout it is appended as the last child. For a parent that is neither type
        // the toolbar is built but not attached.
        if (createView instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Gravity.BOTTOM aligns the toolbar's own children to its bottom edge; it does not
            // move the toolbar within the parent.
            linearLayout.setGravity(Gravity.BOTTOM);

            createView.addView(linearLayout, params);
        }
    }

    /**
     * 发表匿名
     *
     * @param topicId
     * @param content
     * @param replyId
     * @param attachmentUrls
     * @param answerId
     * @param cmtScore
     * @param cmtMetadata
     * @param anonymousToken
     * @param listener
     */
    public void anonymousSubmitComment(long topicId, String content, long replyId, String attachmentUrls, int answerId, float cmtScore, String cmtMetadata,
                                       String anonymousToken, final CyanRequestListener<SubmitResp> listener) {
        // Thrown at once, before any request. The method declares no throws clause, so
        // CyanException has to be an unchecked exception.
        if (anonymousToken == null) {
            throw new CyanException("error accesstoken", CyanException.TOKEN_ERROR_CODE);
        }
        Map<String, String> params = new HashMap<String, String>();
        // The app id comes from the register preferences and is an empty string if register never
        // ran.
        params.put("client_id", getAppId(context));
        params.put("topic_id", String.valueOf(topicId));
        params.put("content", content);
        params.put("reply_id", String.valueOf(replyId));
        // attachment_urls and cmt_metadata are sent only when they have text; reply_id and
        // cmt_score are always sent, e.g. a score of 4.5f goes as 4.5.
        if (StringUtils.hasText(attachmentUrls)) {
            params.put("attachment_urls", attachmentUrls);
        }
        params.put("cmt_score", String.valueOf(cmtScore));
        if (StringUtils.hasText(cmtMetadata)) {
            params.put("cmt_metadata", cmtMetadata);
        }
        // An answerId of 0 becomes 42 before it is sent as app_type; e.g. 0 sends 42 and 7 sends
        // 7.
        if (answerId == 0) {
            answerId = 42;
        }
        params.put("app_type", String.valueOf(answerId));
        params.put("access_token", anonymousToken);
        CyanRequest<SubmitResp> request = new CyanRequest<SubmitResp>("http://changyan.sohu.com/api/2/comment/submit", params, RequestType.POST) {
        };
        // HttpExcuter is given the caller's listener directly, so the outcome reaches it
        // unchanged.
        HttpExcuter<SubmitResp> excuter = new HttpExcuter<SubmitResp>(request, listener);
        excuter.execute();
    }

    /**
     * 附件上传。
     *
     * @param file
     *            文件
     * @param listener
     *            获取结果监听
     */
    public void attachUpload(java.io.File file, CyanRequestListener<AttachementResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        // The file is handed to the request with the field name file, plus type=json. Unlike most
        // calls here, no client_id or access token is added.
        params.put("type", "json");
        CyanRequest<AttachementResp> request = new CyanRequest<AttachementResp>("http://changyan.sohu.com/api/2/comment/attachment", params, file,
                "file") {
        };
        HttpExcuter<AttachementResp> excuter = new HttpExcuter<AttachementResp>(request, listener);
        excuter.execute();
    }

    /**
     * 赞或者踩某条评论。
     *
     * @param topicId
     * @param commentId
     * @param actionType
     * @param listener
     */
    public void commentAction(long topicId, long commentId, CommentActionType actionType,
                              final CyanRequestListener<CommentActionResp> listener) {

        // With no login this throws at once, before any request, so callers must check
        // getAccessToken first or catch the exception.
        if (accessToken == null) {
            throw new CyanException("您还未登录", CyanException.PARSE_ERROR_CODE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("topic_id", String.valueOf(topicId));
        params.put("comment_id", String.valueOf(commentId));
        params.put("action_type", String.valueOf(actionType.getValue()));
        params.put("access_token", accessToken.access_token);
        // The wrapper sits between HttpExcuter and the caller's listener so failures can be
        // rewritten; successes pass through unchanged.
        CyanRequestListener<CommentActionResp> tmpListener = new CyanRequestListener<CommentActionResp>() {

            @Override
            public void onRequestFailed(CyanException cyanException) {
                // An HTTP 403 is turned into a DATA_ERROR_CODE failure with a message asking the
                // user not to vote so much; other failures pass through as received.
                if (cyanException.getHttpCode()==403){
                    cyanException.errorMessage="不要顶太多哦!";
                    cyanException.errorCode=CyanException.DATA_ERROR_CODE;
                }
                listener.onRequestFailed(cyanException);
            }

            @Override
            public void onRequestSucceeded(CommentActionResp commentActionResp) {
                listener.onRequestSucceeded(commentActionResp);
            }
        };
        CyanRequest<CommentActionResp> request = new CyanRequest<CommentActionResp>("http://changyan.sohu.com/api/2/comment/action", params,
                RequestType.GET) {
        };
        HttpExcuter<CommentActionResp> excuter = new HttpExcuter<CommentActionResp>(request, tmpListener);
        excuter.execute();
    }

    /**
     * 打开评论列表页面。
     */
    public void viewComment(String topicSourceId, String topicTitle, Context context) {
        // Starts the list screen from the context passed in, not the shared static one, with the
        // source id and title as string extras.
        Intent intent = new Intent(context, CyanCommentActivity.class);
        intent.putExtra("topicSourceId", topicSourceId);
        intent.putExtra("topicTitle", topicTitle);
        context.startActivity(intent);
    }

    /**
     * 打开我的回复页面，page 0 为收到的回复，1 为发出的评论。
     */
    public void viewReplies(Context context, int page) {
        Intent intent = new Intent(context, RepliesActivity.class);
        // The page index goes under the literal key S|R, so the receiving activity has to read
        // that same key.
        intent.putExtra("S|R", page);
        context.startActivity(intent);
    }

    /**
     * 打开发表评论页面。
     */
    public void editComment(Context context, long topicId, long replyId, String replyNick) {
        // topic_id and reply_id are put as longs and reply_nick as a string, so a reader must use
        // getLongExtra for the two ids.
        Intent intent = new Intent(context, CyanPostCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("reply_id", replyId);
        intent.putExtra("reply_nick", replyNick);
        context.startActivity(intent);
    }


    /**
     * Pages through the replies to one comment. reply_id is sent as comment_id, and order_by is
     * added only when it has text.
     */
    public void commentReplies(long topicId, long reply_id, int page_size, int page_no, String order_by,
                               final CyanRequestListener<CommentReplyResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("topic_id", String.valueOf(topicId));
        params.put("comment_id", String.valueOf(reply_id));
        params.put("page_no", String.valueOf(page_no));
        params.put("page_size", String.valueOf(page_size));
        if (StringUtils.hasText(order_by)) {
            params.put("order_by", order_by);
        }
        CyanRequest<CommentReplyResp> request = new CyanRequest<CommentReplyResp>("http://changyan.sohu.com/api/2/comment/replies", params,
                RequestType.GET) {
        };
        HttpExcuter<CommentReplyResp> excuter = new HttpExcuter<CommentReplyResp>(request, listener);
        excuter.execute();
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }



    /**
     * Uses the anonymous token from the registered config instead of a login, so register must
     * have run; with config still null this access throws NullPointerException.
     */
    public void getAnonymousUserInfo(final CyanRequestListener<UserInfoResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("access_token", config.comment.anonymous_token);
        CyanRequest<UserInfoResp> request = new CyanRequest<UserInfoResp>("http://changyan.sohu.com/api/2/user/info", params, RequestType.GET) {
        };
        HttpExcuter<UserInfoResp> excuter = new HttpExcuter<UserInfoResp>(request, listener);
        excuter.execute();
    }


    /**
     * 添加一个评论按钮
     * @param topicSourceId
     * @param topicTitle
     * @return
     */
    public RelativeLayout getCommentBtn(String topicSourceId, String topicTitle) {
        // Built with the shared context from getInstance. The count view sits inside the button,
        // and the wrapper layout is returned at once while the count is filled in later.
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        CommentBtn tb = new CommentBtn(context, topicSourceId, topicTitle);
        final CountView countText = new CountView(context);
        tb.addView(countText);
        layout.addView(tb);
        // Only the source id and title are given. The empty URL becomes a single space in
        // loadTopicWithOutStat, and going through loadTopic also sends a UV stat report.
        loadTopic(topicSourceId, "", topicTitle, null, 0, 0, null, "", 0, 0, new CyanRequestListener<TopicLoadResp>() {


            @Override
            public void onRequestFailed(CyanException cyanException) {
                Toast.makeText(CyanSdk.context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSucceeded(TopicLoadResp topicLoadResp) {
                // On success the count view shows the topic's total, cmt_sum. On failure a toast
                // about the network connection appears and the count view keeps its initial text.
                countText.setText(String.valueOf(topicLoadResp.cmt_sum));
            }
        });
        // Binds the button to open this topic's list; this runs right after the load is started,
        // not after it finishes.
        tb.bindViewComment(topicSourceId, topicTitle);
        return layout;
    }

    /**
     * 获取评论数目,topicId和topicSourceId、topicUrl至少传一个
     * @param topicSourceId 新闻源Id
     * @param topicUrl 页面url
     * @param topicId 话题Id
     * @param listener 结果监听接口
     */
    public void getCommentCount(String topicSourceId, String topicUrl, long topicId, final CyanRequestListener<TopicCountResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));

        // Three paths. A positive topicId counts via getTopicComments, a blank source id and URL
        // fail at once, and otherwise loadTopic looks the topic up; e.g. topicId 0, source id a1
        // and URL null take the loadTopic path.
        if (topicId > 0) {
            // Page size and page number 0 and empty options; only cmt_sum of the reply is used.
            getTopicComments(topicId,0,0,null,"",0,0,new CyanRequestListener<TopicCommentsResp>(){
                @Override
                public void onRequestFailed(CyanException cyanException) {
                    listener.onRequestFailed(cyanException);
                }

                @Override
                public void onRequestSucceeded(TopicCommentsResp topicCommentsResp) {
                    // A positive error_code inside a successful reply becomes a failure that
                    // carries the server's message and code, so the caller sees a single failure
                    // path.
                    if (topicCommentsResp.error_code>0){
                        listener.onRequestFailed(new CyanException(topicCommentsResp.error_msg,topicCommentsResp.error_code));
                        return;
                    }
                    TopicCountResp resp=new TopicCountResp();
                    resp.count=topicCommentsResp.cmt_sum;
                    listener.onRequestSucceeded(resp);
                }
            });

        } else if (!StringUtils.hasText(topicSourceId) && !StringUtils.hasText(topicUrl)) {
            // With no identifier at all this fails synchronously with CANCELLED_ERROR_CODE, and no
            // request is sent.
            listener.onRequestFailed(new CyanException("params error", CyanException.CANCELLED_ERROR_CODE));
        } else {
            // The title is empty here, and loadTopic also sends a UV stat report as a side effect
            // of counting.
            loadTopic(topicSourceId, topicUrl, "", null, 0, 0, null, "", 0, 0, new CyanRequestListener<TopicLoadResp>(){
                @Override
                public void onRequestFailed(CyanException cyanException) {
                    listener.onRequestFailed(cyanException);
                }

                @Override
                public void onRequestSucceeded(TopicLoadResp topicLoadResp) {
                    if (topicLoadResp.error_code>0){
                        listener.onRequestFailed(new CyanException(topicLoadResp.error_msg,topicLoadResp.error_code));
                        return;
                    }
                    TopicCountResp resp=new TopicCountResp();
                    resp.count=topicLoadResp.cmt_sum;
                    listener.onRequestSucceeded(resp);
                }
            });
        }




    }


    /**
     * 获取多个topic评论数目
     *
     * @param topicSourceIds
     * @param topicUrls
     * @param topicIds
     * @param listener
     */
    public void getCommentCount(List<String> topicSourceIds, List<String> topicUrls, List<Long> topicIds,
                                final CyanRequestListener<TopicsCountResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        // When CollectionUtils finds all three lists empty, a toast shows and the listener fails
        // with CANCELLED_ERROR_CODE, and no request is sent.
        if (CollectionUtils.isEmpty(topicSourceIds) && CollectionUtils.isEmpty(topicUrls)
                && CollectionUtils.isEmpty(topicIds)) {
            Toast.makeText(context, "参数错误，topicSourceId,topicUrl,topicId不能同时为空", Toast.LENGTH_SHORT).show();
            listener.onRequestFailed(new CyanException("params error", CyanException.CANCELLED_ERROR_CODE));
            return;
        }
        // Each non-empty list is joined with commas into one parameter, e.g. topic ids 12 and 34
        // give topic_id=12,34; several lists may be sent together.
        if (CollectionUtils.isNotEmpty(topicIds)) {
            params.put("topic_id", CollectionUtils.join(topicIds, ","));
        }
        if (CollectionUtils.isNotEmpty(topicUrls)) {
            params.put("topic_url", CollectionUtils.join(topicUrls, ","));
        }
        if (CollectionUtils.isNotEmpty(topicSourceIds)) {
            params.put("topic_source_id", CollectionUtils.join(topicSourceIds, ","));
        }
        CyanRequest<TopicsCountResp> request = new CyanRequest<TopicsCountResp>("http://changyan.sohu.com/api/2/topic/count", params,
                RequestType.GET) {
        };
        HttpExcuter<TopicsCountResp> excuter = new HttpExcuter<TopicsCountResp>(request, listener);
        excuter.execute();
    }

    /**
     * Assembles the bottom toolbar: the input box first, then the comment button holding its count
     * view, all inside a ToolBarLayout that is given the topic ids and titles to load and bind.
     */
    private LinearLayout getToolBar(final Activity activity, String topicSourceId, String topicTitle, String shareTitle) {
        ToolBarLayout layout = new ToolBarLayout(activity);
        TextButton inputBox = new TextButton(activity);
        layout.addView(inputBox);
        RelativeLayout buttonLayout = new RelativeLayout(activity);
        buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CommentBtn tb = new CommentBtn(activity, topicSourceId, topicTitle);
        CountView countText = new CountView(activity);
        tb.addView(countText);
        buttonLayout.addView(tb);
        layout.addView(buttonLayout);
        layout.loadTopicAndBind(topicSourceId, shareTitle, topicTitle);
        return layout;
    }

    /**
     * 获取输入框
     *
     * @param topicSourceId
     * @param topicTitle
     * @return
     */
    public TextButton getInputBox(String topicSourceId, String topicTitle) {
        // The input box is returned before the topic loads. It is bound to the topic id only once
        // loadTopic succeeds; on failure it stays unbound and a toast shows.
        final TextButton inputBox = new TextButton(context);
        loadTopic(topicSourceId, "", topicTitle, null, 0, 0, null, "", 0, 0, new CyanRequestListener<TopicLoadResp>() {

            @Override
            public void onRequestFailed(CyanException cyanException) {
                Toast.makeText(CyanSdk.context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSucceeded(TopicLoadResp topicLoadResp) {
                inputBox.bindEditComment(topicLoadResp.topic_id);
            }
        });
        return inputBox;
    }

    /**
     * 获取评分接口
     *
     * @param topicId 主题id，大于0时才传
     * @param topicSourceId 新闻源Id
     * @param ext_url 页面url
     * @param simple 是否简单反馈，是：true，否：false
     * @param listener
     */
    public void getScore(long topicId, String topicSourceId, String ext_url, boolean simple, CyanRequestListener<ScoreResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        // Each identifier is sent only when it is usable: topicId only above 0, and source id and
        // URL only with text; the URL goes as topic_url.
        if (topicId>0) {
            params.put("topic_id", String.valueOf(topicId));
        }
        if (StringUtils.hasText(topicSourceId)) {
            params.put("topic_source_id", topicSourceId);
        }
        if (StringUtils.hasText(ext_url)) {
            params.put("topic_url", ext_url);
        }
        // Always sent, as the text true or false.
        params.put("simple", String.valueOf(simple));
        CyanRequest<ScoreResp> request = new CyanRequest<ScoreResp>("http://changyan.sohu.com/api/2/topic/ext/score", params, RequestType.GET) {
        };
        HttpExcuter<ScoreResp> excuter = new HttpExcuter<ScoreResp>(request, listener);
        excuter.execute();
    }

    /**
     * 获取搜狐通行证Cookie
     *
     * @param token 搜狐通行证token
     * @param listener
     */
    public void getSohuPlusCookie(String token, CyanRequestListener<SohuPlusBaseResp> listener) {
        // Only the token is sent, with no client_id, to a different host than the other calls; the
        // two extra flags are passed to CyanRequest as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        CyanRequest<SohuPlusBaseResp> request = new CyanRequest<SohuPlusBaseResp>("http://plus.sohu.com/spassport/api/sso/changyan", params, RequestType.GET,
                true, false) {
        };
        HttpExcuter<SohuPlusBaseResp> excuter = new HttpExcuter<SohuPlusBaseResp>(request, listener);
        excuter.execute();
    }

    /**
     * 获取话题评论
     *
     * @param topicId
     * @param page_size
     * @param page_no
     * @param tableType
     * @param orderBy
     * @param commentCount
     * @param replyCount
     * @param listener
     */
    public void getTopicComments(long topicId, int page_size, int page_no, String tableType, String orderBy,
                                 int commentCount, int replyCount, CyanRequestListener<TopicCommentsResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("topic_id", String.valueOf(topicId));
        params.put("page_size", String.valueOf(page_size));
        params.put("page_no", String.valueOf(page_no));
        // style and order_by are put even when null, unlike the optional parameters of other
        // calls; commentCount is sent as depth and replyCount as sub_size.
        params.put("style", tableType);
        params.put("order_by", orderBy);
        params.put("depth", String.valueOf(commentCount));
        params.put("sub_size", String.valueOf(replyCount));
        CyanRequest<TopicCommentsResp> request = new CyanRequest<TopicCommentsResp>("http://changyan.sohu.com/api/2/topic/comments", params,
                RequestType.GET) {
        };
        HttpExcuter<TopicCommentsResp> excuter = new HttpExcuter<TopicCommentsResp>(request, listener);
        excuter.execute();
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * 获取当前登录账号的发表过的评论信息。
     * @param page_no
     * @param page_size
     * @param listener
     */
    public void getUserComments(final int page_no, final int page_size, final CyanRequestListener<UserCommentResp> listener) {

        // Without a login only a toast is shown and listener is never called, unlike getUserInfo,
        // which throws.
        if (accessToken == null) {
            Toast.makeText(context, "您还未登录", Toast.LENGTH_SHORT).show();
        } else {
            // Two requests in sequence: the user id comes from getUserInfo, possibly cached, and
            // then the comments are fetched for it. A failure in the first step goes straight to
            // listener.
            CyanRequestListener<UserInfoResp> listener2= new CyanRequestListener<UserInfoResp>() {
                @Override
                public void onRequestFailed(CyanException cyanException) {
                    listener.onRequestFailed(cyanException);
                }

                @Override
                public void onRequestSucceeded(UserInfoResp userInfoResp) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("client_id", CyanSdk.getAppId(context));
                    params.put("user_id", userInfoResp.user_id + "");
                    params.put("page_no", String.valueOf(page_no));
                    params.put("page_size", String.valueOf(page_size));
                    CyanRequest<UserCommentResp> request = new CyanRequest<UserCommentResp>("http://changyan.sohu.com/api/2/user/comments", params,
                            RequestType.GET) {
                    };
                    // The caller's listener receives the outcome of the second request directly.
                    HttpExcuter<UserCommentResp> excuter = new HttpExcuter<UserCommentResp>(request, listener);
                    excuter.execute();
                }
            };
            // With cached user info, the comments request starts straight away on the calling
            // thread.
            getUserInfo(listener2);

        }
    }

    /**
     * 获取当前登录的账号信息。
     * @param listener
     */
    public void getUserInfo(final CyanRequestListener<UserInfoResp> listener) {

        // Throws instead of calling the listener when no token is set; setAccessToken catches this
        // case.
        if (accessToken == null) {
            throw new CyanException("您还未登录", CyanException.PARSE_ERROR_CODE);
        }
        // Only the first call after a login change goes to the network; later calls reuse userInfo
        // until setAccessToken or logOut clears it.
        if (userInfo == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("client_id", getAppId(context));
            params.put("access_token", accessToken.access_token);
            CyanRequest<UserInfoResp> request = new CyanRequest<UserInfoResp>("http://changyan.sohu.com/api/2/user/info", params, RequestType.GET) {
            };

            HttpExcuter<UserInfoResp> excuter = new HttpExcuter<UserInfoResp>(request, new CyanRequestListener<UserInfoResp>() {
                @Override
                public void onRequestFailed(CyanException cyanException) {
                    listener.onRequestFailed(cyanException);
                }

                @Override
                public void onRequestSucceeded(UserInfoResp userInfoResp) {
                    // Cached before notifying, so a listener that calls getUserInfo again gets the
                    // cached value.
                    userInfo = userInfoResp;
                    listener.onRequestSucceeded(userInfo);
                }
            });
            excuter.execute();
        } else {
            // Cache hit: the listener runs synchronously, before getUserInfo returns.
            listener.onRequestSucceeded(userInfo);
        }

    }


    /**
     * 获取最新用户回复信息
     *
     * @param page_no
     * @param page_size
     * @param listener
     */
    public void getUserNewReply(int page_no, int page_size, final CyanRequestListener<UserReplyResp> listener) {
        // No login behaves as in getUserComments: a toast and no callback.
        if (accessToken == null) {
            Toast.makeText(context, "您还未登录", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("client_id", getAppId(context));
            // The token itself identifies the user here, so no user info lookup is needed first.
            params.put("access_token", accessToken.access_token);
            params.put("page_no", String.valueOf(page_no));
            params.put("page_size", String.valueOf(page_size));
            CyanRequest<UserReplyResp> request = new CyanRequest<UserReplyResp>("http://changyan.sohu.com/api/2/user/replies", params,
                    RequestType.GET) {
            };
            HttpExcuter<UserReplyResp> excuter = new HttpExcuter<UserReplyResp>(request, listener);
            excuter.execute();
        }
    }

    private static void initPicResource(Context context){
        // Runs only inside getInstance on first creation. If register has not set config yet the
        // icons are skipped, and later getInstance calls reuse the instance without retrying.
        if (config==null){
            Log.e("cyan","didn't register sdk config");
        }else {
            // Each toolbar icon is read from assets, decoded, its stream closed, and then passed
            // through decorateBitmap with the toolbar_btn setting from config.ui.
            InputStream inputStream =  readPicture(context,"ico01.png");
            ico01 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico01=BitmapUtils.decorateBitmap(ico01,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico03.png");
            ico03 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico03=BitmapUtils.decorateBitmap(ico03,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico05.png");
            ico05 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico05=BitmapUtils.decorateBitmap(ico05,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico07.png");
            ico07 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico07=BitmapUtils.decorateBitmap(ico07,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico09.png");
            ico09 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico09=BitmapUtils.decorateBitmap(ico09,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico11.png");
            ico11 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico11=BitmapUtils.decorateBitmap(ico11,config.ui.toolbar_btn);

            // ico23 and ico24 are decoded without any decoration.
            inputStream =  readPicture(context,"ico23.png");
            ico23 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);

            inputStream =  readPicture(context,"ico24.png");
            ico24 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);

            inputStream =  readPicture(context,"ico32.png");
            ico32 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico32=BitmapUtils.decorateBitmap(ico32,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico33.png");
            ico33 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico33=BitmapUtils.decorateBitmap(ico33,config.ui.toolbar_btn);

            inputStream =  readPicture(context,"ico37.png");
            ico37 = BitmapFactory.decodeStream(inputStream);
            closePicture(inputStream);
            ico37=BitmapUtils.decorateBitmap(ico37,config.ui.toolbar_btn);

            // These are loaded as Drawables from the asset stream with the given source name, with
            // no decoration taken from config.
            ico14 = drawablePicture(context,"ico14.png","ico14");
            ico16= drawablePicture(context,"ico16.png","ico16");
            ico18 = drawablePicture(context,"ico18.png","ico18");
            ico19 = drawablePicture(context,"ico19.png","ico19");

            // ico20 and ico21 are decorated with the before_clk and after_clk settings
            // respectively.
            ico20 = decodePicture(context,"ico20.png");
            ico20=BitmapUtils.decorateBitmap(ico20,config.ui.before_clk);
            ico21 = decodePicture(context,"ico21.png");
            ico21=BitmapUtils.decorateBitmap(ico21,config.ui.after_clk);

            ico22 = drawablePicture(context,"ico22.png","ico22");
            ico27 = drawablePicture(context,"ico27.png","ico27");
            ico28 = drawablePicture(context,"ico28.png","ico28");
            ico29 = drawablePicture(context,"ico29.png","ico29");
            ico30 = drawablePicture(context,"ico30.png","ico30");
            // ico31 is loaded only when an SSO icon asset name is configured, using that name as
            // both asset path and source name; otherwise it stays null.
            if (StringUtils.hasText(config.login.SSO_Assets_ICon)){
                ico31 = drawablePicture(context,config.login.SSO_Assets_ICon,config.login.SSO_Assets_ICon);
            }

        }
    }

    /**
     * Reads a value stored by register; before register runs, each of these getters returns an
     * empty string.
     */
    public static String getAppId(Context context) {
        SharedPreferences shared = context.getSharedPreferences("register", Activity.MODE_PRIVATE);
        return shared.getString("APP_ID", "");
    }

    public static String getAppKey(Context context) {
        SharedPreferences shared = context.getSharedPreferences("register", Activity.MODE_PRIVATE);
        return shared.getString("APP_KEY", "");
    }
    public static String getRedirectUrl(Context context) {
        SharedPreferences shared = context.getSharedPreferences("register", Activity.MODE_PRIVATE);
        return shared.getString("REDIRECT_URL", "");
    }

    /**
     * Uses the static context, so getInstance must have run first; returns a new empty set when
     * nothing was saved.
     */
    public static Set<String> getCookie(){
        SharedPreferences shared=context.getSharedPreferences("register", Activity.MODE_PRIVATE);
        return shared.getStringSet("CYAN_COOKIE", new HashSet<String>());

    }

    //保存第三方登录的cookies
    public static void setCookie(Set<String> cookies){
        // Replaces the whole saved cookie set and commits it synchronously.
        SharedPreferences.Editor ed = context.getSharedPreferences("register", Activity.MODE_PRIVATE).edit();
        ed.putStringSet("CYAN_COOKIE",cookies);
        ed.commit();
    }

    /**
     * Shared body of loadTopic and statListLoadTopic: it builds the topic load query and starts
     * it, and leaves the UV report to its callers.
     */
    private void loadTopicWithOutStat(String sourceId, String ext_url, String title, String categoryId, int page_size,
                                      int hot_size, String style, String orderBy, int commentCount, int replyCount, CyanRequestListener<TopicLoadResp> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        // Source id and category are optional; title, sizes, style, order and depth are always
        // put, even when null or 0.
        if (StringUtils.hasText(sourceId)) {
            params.put("topic_source_id", sourceId);
        }
        String url = ext_url;
        // A URL that StringUtils finds blank is replaced by a single space so topic_url is always
        // present; e.g. an empty string is sent as a space.
        if (StringUtils.isBlank(ext_url)) {
            url = " ";
        }
        params.put("topic_url", url);
        params.put("topic_title", title);
        if (StringUtils.hasText(categoryId)) {
            params.put("topic_category_id", categoryId);
        }
        params.put("page_size", String.valueOf(page_size));
        params.put("hot_size", String.valueOf(hot_size));
        params.put("style", style);
        params.put("order_by", orderBy);
        params.put("depth", String.valueOf(commentCount));
        params.put("sub_size", String.valueOf(replyCount));
        CyanRequest<TopicLoadResp> request = new CyanRequest<TopicLoadResp>("http://changyan.sohu.com/api/2/topic/load", params,
                RequestType.GET) {
        };
        HttpExcuter<TopicLoadResp> excuter = new HttpExcuter<TopicLoadResp>(request, listener);
        excuter.execute();
    }

    /**
     * 客户方重登录
     */
    private void loginSSO(final CallBack callBack) {

        // Needs an account with non-empty isv_refer_id and nickname; otherwise a toast shows and
        // callBack is never called.
        if (accountInfo != null && StringUtils.hasText(accountInfo.isv_refer_id) && StringUtils.hasText(accountInfo.nickname)) {

        } else {
            Toast.makeText(context, "用户信息不完整", Toast.LENGTH_SHORT).show();
            return;
        }
        // A TreeMap keeps the parameters in ascending key order.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("isv_user_id", accountInfo.isv_refer_id);
        params.put("nickname", accountInfo.nickname);
        params.put("img_url", accountInfo.img_url);
        params.put("profile_url", accountInfo.profile_url);
        // The same millisecond value goes both into cur_time_mils and into the signed text.
        long mils = System.currentTimeMillis();
        params.put("cur_time_mils", String.valueOf(mils));
        StringBuilder sb = new StringBuilder();
        sb.append(accountInfo.isv_refer_id).append("_").append(accountInfo.nickname).append("_").append(mils);
        // The signed text is the isv id, nickname and time joined by underscores, HMAC-SHA1 keyed
        // with the app key; e.g. id u1, nickname Tom and time 12345 sign u1_Tom_12345.
        params.put("sign", HmacSha1Util.hmacSha1(sb.toString(), getAppKey(context)));
        CyanRequestListener<AccessToken> apiListener = new CyanRequestListener<AccessToken>() {
            @Override
            public void onRequestSucceeded(AccessToken result) {
                // setAccessToken clears the cached user info and prefetches it; the token is then
                // saved under the keys getInstance reads back, and only after that does
                // callBack.success run.
                setAccessToken(result);


                SharedPreferences shared = context.getSharedPreferences("accesstoken", Activity.MODE_PRIVATE);
                SharedPreferences.Editor ed = shared.edit();
                ed.putString("access_token", result.access_token);
                ed.putLong("expired_in", result.expired_in);
                ed.commit();
                callBack.success();
            }

            @Override
            public void onRequestFailed(CyanException exception) {
                callBack.error(exception);
            }
        };
        // POST over https, unlike most calls here; the listener expects an AccessToken.
        CyanRequest<AccessToken> request = new CyanRequest<AccessToken>("https://changyan.sohu.com/api/oauth2/sso/token", params, RequestType.POST) {
        };
        HttpExcuter<AccessToken> excuter = new HttpExcuter<AccessToken>(request, apiListener);
        excuter.execute();
    }


    /**
     * Closes a stream that may be null; close errors are printed and ignored.
     */
    private static void closePicture(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stream is closed in finally even if decoding throws; a missing asset gives a null
     * stream, which is passed to decodeStream as is.
     */
    private static Bitmap decodePicture(Context context, String picName) {
        InputStream is = readPicture(context, picName);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            closePicture(is);
        }
    }

    /**
     * Same pattern as decodePicture, but builds a Drawable through the static createFromStream
     * that PictureDrawable inherits from Drawable.
     */
    private static Drawable drawablePicture(Context context, String picName, String srcName) {
        InputStream is = readPicture(context, picName);
        try {
            return PictureDrawable.createFromStream(is, srcName);
        } finally {
            closePicture(is);
        }
    }

    /**
     * Opens an asset by name from the context's resources; on IOException it prints the trace and
     * returns null, so callers get null for a missing asset.
     */
    private static InputStream readPicture(Context context, String picName) {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(picName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Persists the app id, key and redirect URL to the register preferences, then sets the static
     * config and validates it; call it before the first getInstance so the icons can load.
     */
    public static void register(Context context, String app_id, String app_key, String redirect_url, final Config newConfig){
        SharedPreferences shared=context.getSharedPreferences("register", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("APP_ID", app_id);
        editor.putString("APP_KEY", app_key);
        editor.putString("REDIRECT_URL",redirect_url);
        // The commit and the config assignment happen before validation, so a failing check still
        // leaves the values saved and config set.
        editor.commit();
        config=newConfig;
        // A null newConfig fails here with NullPointerException. With SSO login on, both the SSO
        // icon name and the login activity class must be set.
        if (config.login.SSOLogin&&(config.login.SSO_Assets_ICon==null||config.login.loginActivityClass==null)){
            throw new CyanException("设置错误，请重新配置Config",CyanException.UNKNOWN_ERROR_CODE);
        }
        // With custom OAuth login on, at least one of the two button listeners must be set.
        if (config.login.Custom_oauth_login&&(config.login.QQ_btn_listerner==null&&config.login.SINA_btn_listerner==null)){
            throw new CyanException("设置错误，请重新配置Config",CyanException.UNKNOWN_ERROR_CODE);
        }
    }

    /**
     * 设置accessToken
     *
     * @param accessToken
     *            第三方登录获得的access_token
     */
    public void setAccessToken(AccessToken accessToken) {
        // Swapping the token drops the cached user info, so the next getUserInfo fetches data for
        // the new token.
        this.accessToken = accessToken;
        userInfo = null;
        // Prefetches user info to fill the cache and ignores the outcome; a null token makes
        // getUserInfo throw, which is caught and printed, so setAccessToken(null) still clears
        // both fields.
        try {
            getUserInfo(new CyanRequestListener<UserInfoResp>() {
                @Override
                public void onRequestFailed(CyanException cyanException) {

                }

                @Override
                public void onRequestSucceeded(UserInfoResp userInfoResp) {

                }
            });
        } catch (CyanException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置客户方用户基础数据。
     *
     * @param accountInfo
     *            客户方账号信息
     * @param callBack
     *            回调监听
     */
    public void setAccountInfo(AccountInfo accountInfo, CallBack callBack) {
        // The account is stored first because loginSSO reads it from the field; callBack gets the
        // login outcome, or no call at all if the account is incomplete.
        this.accountInfo = accountInfo;
        loginSSO(callBack);
    }

    /**
     * 分享评论。
     *
     * @param topicId
     * @param platformId
     *            平台ID
     * @param commentId
     */
    public void shareComment(Long topicId, int platformId, Long commentId, final CyanRequestListener<CommentShareResp> listener) {
        // Throws when not logged in; topicId and commentId are boxed Longs turned into text with
        // String.valueOf.
        if (accessToken == null) {
            throw new CyanException("您还未登录", CyanException.PARSE_ERROR_CODE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("access_token", accessToken.access_token);
        params.put("platform_id", String.valueOf(platformId));
        params.put("comment_id", String.valueOf(commentId));
        params.put("topic_id", String.valueOf(topicId));
        CyanRequest<CommentShareResp> request = new CyanRequest<CommentShareResp>("http://changyan.sohu.com/api/2/comment/share", params,
                RequestType.GET) {
        };

        HttpExcuter<CommentShareResp> excuter = new HttpExcuter<CommentShareResp>(request, listener);
        excuter.execute();
    }

    /**
     * 跳转到授权页面，先调用此接口获取access_token，然后可调用发表评论等接口。
     *
     * @param act
     *            当前Activity对象。
     */
    public void startAuthorize(Activity act) {
        // Opens the authorize page in the OAuth activity; the caller's onActivityResult receives
        // the request code held in OAUTH_RESULT_CODE at this moment.
        Intent intent = new Intent(act, OAuthActivity.class);
        intent.putExtra("url", "https://changyan.sohu.com/api/oauth2/authorize");
        act.startActivityForResult(intent, OAUTH_RESULT_CODE);
    }

    /**
     * 跳转到授权页面，先调用此接口获取access_token，然后可调用发表评论等接口。
     *
     * @param platformId
     *            平台ID
     * @param act
     *            当前Activity对象。
     */
    public void startAuthorize(int platformId, Activity act) {
        Intent intent = new Intent(act, OAuthActivity.class);
        // Same as the other overload, but also passes platform_id as an int extra.
        intent.putExtra("platform_id", platformId);
        intent.putExtra("url", "https://changyan.sohu.com/api/oauth2/authorize");
        act.startActivityForResult(intent, OAUTH_RESULT_CODE);
    }

    /**
     * 加载话题信息。
     *
     * @param topicSourceId
     *            文章或视频的标识。
     * @param topicUrl
     *            文章或视频的链接，为空时以空格代替。
     * @param topicTitle
     *            话题标题。
     * @param categoryId
     *            话题分类id。
     * @param pageSize
     *            每页条数
     * @param hotSize
     *            返回热门评论条数
     * @param tableType
     *            展示样式
     * @param orderBy
     *            排序方式
     * @param commentCount
     *            评论层级深度
     * @param replyCount
     *            二级评论显示条数
     * @param listener
     *            异步监听回调。
     */
    public void loadTopic(String topicSourceId, String topicUrl, String topicTitle, String categoryId, int pageSize,
                          int hotSize, String tableType, String orderBy, int commentCount, int replyCount, CyanRequestListener<TopicLoadResp> listener) {

        // loadTopic and statListLoadTopic send the same request and differ only in the UV stat
        // tag: mobile_sdk_api here, mobile_sdk there.
        loadTopicWithOutStat(topicSourceId, topicUrl, topicTitle, categoryId, pageSize, hotSize, tableType, orderBy,
                commentCount, replyCount, listener);
        // The report carries the app id and this install's uuid, and it is made right after the
        // request is started, whether or not the request later succeeds.
        UvStatReporter.reportUvStat(getAppId(context), uuid, "mobile_sdk_api");
    }

    /**
     * 退出当前账号，当客户方账号退出时需要调用此接口清理缓存。
     */
    public void logOut() {
        // Both in-memory login fields are cleared, so later calls see no login and getUserInfo
        // throws until a new token is set.
        userInfo=null;
        accessToken = null;
        SharedPreferences shared = context.getSharedPreferences("accesstoken", Activity.MODE_PRIVATE);
        // clear() wipes the whole accesstoken file, token and expiry alike, so the next
        // getInstance restores nothing.
        if (shared.contains("access_token")) {
            SharedPreferences.Editor ed = shared.edit();
            ed.clear();
            ed.commit();
        }
        // Removes every WebView cookie, then syncs so the removal is written; cookieSyncManager
        // exists only after getInstance.
        cookieSyncManager.startSync();
        CookieManager.getInstance().removeAllCookie();
        cookieSyncManager.sync();
    }

    /**
     * 列表页统计
     *
     * @param sourceId
     * @param topicUrl
     * @param topicTitle
     * @param categoryId
     * @param pageSize
     * @param hotSize
     * @param tableType
     * @param orderBy
     * @param commentCount
     * @param replyCount
     * @param listener
     */
    public void statListLoadTopic(String sourceId, String topicUrl, String topicTitle, String categoryId, int pageSize,
                                  int hotSize, String tableType, String orderBy, int commentCount, int replyCount, CyanRequestListener<TopicLoadResp> listener) {

        // Listing-page variant of loadTopic; only the stat tag differs.
        loadTopicWithOutStat(sourceId, topicUrl, topicTitle, categoryId, pageSize, hotSize, tableType, orderBy,
                commentCount, replyCount, listener);
        UvStatReporter.reportUvStat(getAppId(context), uuid, "mobile_sdk");

    }

    /**
     * 发表评论
     *
     * @param topicId
     *            主题id
     * @param content
     *            评论内容
     * @param replyId
     *            回复父评论Id
     * @param attachmentUrls
     *            附件，URL
     * @param divideVersion
     *            应用类型，为0时使用42
     * @param score
     *            评分
     * @param scoreType
     *            评论元数据
     * @param listener
     *            异步监听回调。
     */
    public void submitComment(long topicId, String content, long replyId, String attachmentUrls, int divideVersion, float score, String scoreType,
                              CyanRequestListener<SubmitResp> listener) {
        // Without a login this raises CyanException at once, before any request.
        if (accessToken == null) {
            throw new CyanException("您还未登录", CyanException.PARSE_ERROR_CODE);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        params.put("topic_id", String.valueOf(topicId));
        // Same parameters as anonymousSubmitComment except the token: divideVersion becomes
        // app_type and scoreType becomes cmt_metadata.
        params.put("content", content);
        params.put("reply_id", String.valueOf(replyId));
        if (StringUtils.hasText(attachmentUrls)) {
            params.put("attachment_urls", attachmentUrls);
        }
        params.put("cmt_score", String.valueOf(score));
        if (StringUtils.hasText(scoreType)) {
            params.put("cmt_metadata", scoreType);
        }
        // 0 is replaced by 42, e.g. a divideVersion of 0 sends app_type 42.
        if (divideVersion == 0) {
            divideVersion = 42;
        }
        params.put("app_type", String.valueOf(divideVersion));
        params.put("access_token", accessToken.access_token);
        CyanRequest<SubmitResp> request = new CyanRequest<SubmitResp>("http://changyan.sohu.com/api/2/comment/submit", params, RequestType.POST) {
        };
        HttpExcuter<SubmitResp> excuter = new HttpExcuter<SubmitResp>(request, listener);
        excuter.execute();
    }

    /**
     * 查询最新的评分评论
     *
     * @param topicId
     * @param topicSourceId
     * @param url
     * @param count
     * @param listener
     */
    public void latestScoreComments(long topicId, String topicSourceId, String url, int count,
                                    CyanRequestListener<ScoreCommentsResp> listener) {
        // Identifiers are optional as in getScore, but count is sent instead of simple and the
        // listener expects a ScoreCommentsResp.
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", getAppId(context));
        if (topicId>0) {
            params.put("topic_id", String.valueOf(topicId));
        }
        if (StringUtils.hasText(topicSourceId)) {
            params.put("topic_source_id", topicSourceId);
        }
        if (StringUtils.hasText(url)) {
            params.put("topic_url", url);
        }
        params.put("count", String.valueOf(count));
        CyanRequest<ScoreCommentsResp> request = new CyanRequest<ScoreCommentsResp>("http://changyan.sohu.com/api/2/topic/ext/score", params,
                RequestType.GET) {
        };
        HttpExcuter<ScoreCommentsResp> excuter = new HttpExcuter<ScoreCommentsResp>(request, listener);
        excuter.execute();
    }

}
