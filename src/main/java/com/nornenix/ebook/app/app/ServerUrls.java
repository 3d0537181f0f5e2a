/*
 * Builds each server address the app requests as a string, computed fresh on every call from
 * current settings rather than cached. Hosts come from AppSettings, AdConfig or a built-in
 * default. Several paths also switch between male and female pages by asking BookshelfManager
 * which side is selected, so the same call can return different URLs before and after the user
 * switches.
 */
package com.nornenix.ebook.app.app;

import android.text.TextUtils;

import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.DeviceAppUtils;

/**
 * Most endpoints are built on getBaseUrl(), so changing the host moves them all. The exceptions
 * are getUrlSourceUrl, getSettingUrl, getVersionUrl and getBaiduSearchUrl, which use fixed hosts
 * (each overridable through AppSettings.host),
 * and getPromoUrl and getReportUrl, which prefer ad-config hosts.
 */
public class ServerUrls {

    public static String getBookActionUrl() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    /**
     * Reads the gender selection on every call. For example, with male selected this yields
     * base+"/v4/gudianbiquge/mantuijian.html".
     */
    public static String getRecommendUrl() {
        String url_logo = "v4/gudianbiquge";
        String url;
        if(BookshelfManager.getInstance().isMaleSelected()){
            url = "/mantuijian.html";
        }else {
            url = "/ladytuijian.html";
        }
        return getBaseUrl() + "/"+url_logo+url;
    }

    public static String getWebInfoUrl() {
        String url_logo = "v4/gudianbiquge";
        return getBaseUrl() + '/'+url_logo+"/webinfo.html";
    }

    public static String getMaleTopMoreUrl() {
        return getBaseUrl() + "/top/man/more/index.html";
    }
    public static String getFemaleTopMoreUrl() {
        return getBaseUrl() + "/top/lady/more/index.html";
    }

    /**
     * Returns exactly the same string as getBookActionUrl, as do the other numbered BookAction
     * variants. Each one concatenates its own literal, so a path change has to be made in every
     * one.
     */
    public static String getBookActionUrl2() {
       return getBaseUrl()+"/BookAction.aspx";
    }

    public static String getBookActionUrl3() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    public static String getBookshelfUrl() {
        return getBaseUrl()+"/Bookshelf.aspx";
    }

    public static String getReviewConfUrl() {
        String url_logo = "v4/gudianbiquge";
        return getBaseUrl() + '/'+url_logo+"/reviewconf.html";
    }

    /**
     * Re-reads AppSettings on each call, so a host set at runtime applies to all dependent URLs at
     * their next call. A null or empty server host falls back to the built-in default. No trailing
     * slash is added, and every caller here supplies a leading '/'.
     */
    public static String getBaseUrl(){
        String server;
        if (!TextUtils.isEmpty(AppSettings.getInstance().getServerHost())) {
            server = AppSettings.getInstance().getServerHost();
        } else {
            server = "https://app.readerhost.example";
        }
        return server;
    }
    public static String getShudanDetailUrl(String id) {
        return getBaseUrl()+"/shudan/detail/"+id+".html";
    }

    /**
     * keyValue and page are concatenated as given, with no URL encoding here, so a key containing
     * '&' or spaces changes the query.
     */
    public static String getSearchUrl(String keyValue,int page) {
        return getBaseUrl() + "/Search.aspx?isSearchPage=1&key=" + keyValue +"&page="+String.valueOf(page);
    }

    /**
     * Two independent choices apply: the man/lady segment comes from BookshelfManager, while the
     * sex argument fills the segment after "all".
     */
    public static String getShudanListUrl(String sex, String filterOrder) {
        String url;
        if(BookshelfManager.getInstance().isMaleSelected()){
            url = "/shudan/man/all/" + sex + "/" + filterOrder + ".html";
        }else{
            url = "/shudan/lady/all/" + sex + "/" + filterOrder + ".html";
        }
        return getBaseUrl()+ url;
    }

    public static String getUrlSourceUrl(String sex,String bookFile,String bookId) {
        // Dots are stripped before the host is prepended, so the host keeps its dots but bookFile
        // and bookId lose theirs. For example, sex "man", bookFile "12.3" and bookId "4.txt" give
        // "/UrlSource/man/123/4txt".
        String url = "/UrlSource/"+sex+"/" + bookFile + '/' + bookId;
        url = url.replace(".","");
        String server = AppSettings.getInstance().host("https://api.novelhost.example");
        return server+url+"/index.html";
    }

    /**
     * For example, sex "man", topName "hot", filterOrder "week" and page "2" give
     * base+"/top/man/top/hot/week/2.html".
     */
    public static String getTopUrl(String sex, String topName, String filterOrder, String page) {
        return  getBaseUrl() + "/top/" + sex + "/top/" + topName + '/' + filterOrder + '/' + page + ".html";
    }

    /**
     * The male page is built first and overwritten when female is selected, and host(...) is asked
     * again for that second build.
     */
    public static String getSettingUrl() {
        String res_url = AppSettings.getInstance().host("https://sdk.novelhost.example") + "/v4/gudianbiquge/sdk/android_setting_man.html";
        if(!BookshelfManager.getInstance().isMaleSelected()){
            res_url = AppSettings.getInstance().host("https://sdk.novelhost.example") + "/v4/gudianbiquge/sdk/android_setting_lady.html";
        }
        return res_url;
    }


    public static String getInfoUrl(String id) {
       return getBaseUrl()+"/info/"+id+".html";
    }

    public static String getBookUrl(String id,String chapterId) {
        return getBaseUrl() + "/book/" + id + '/' + chapterId + ".html";
    }

    public static String getCategoryUrl(String sex, String subObservationId, String filterOrder) {
        return getBaseUrl() + "/Categories/" + sex + '/' + subObservationId + '/' + filterOrder + ".html";
    }

    public static String getVersionUrl() {
        return  AppSettings.getInstance().host("https://update.novelhost.example") + "/v4/gudianbiquge/version.html";
    }

    /**
     * Keeps a trailing '/' so a file name can be appended directly.
     */
    public static String getBookDirUrl(String bookId) {
        return getBaseUrl() + "/book/" + bookId + "/";
    }

    public static String getMaleTopPageUrl(String rankType, String filterOrder) {
        return getBaseUrl() + "/top/man/more/" + rankType + '/' + filterOrder + ".html";
    }

    /**
     * All three query values are appended without encoding.
     */
    public static String getBaiduSearchUrl(String w, String p, String loc) {
        return AppSettings.getInstance().host("http://zhannei.baidu.com") + "/cse/search?q=" + w + "&p=" + p + "&s=" + loc;
    }

    /**
     * The installed version code becomes a path segment, so version 12 gives
     * server+"/extra/.../12/ktbding.html". The ad-config host wins when non-empty; otherwise
     * getBaseUrl is used.
     */
    public static String getPromoUrl() {
        int versionCode = DeviceAppUtils.getVersionCode(AppContext.getInstance());
        String server;
        if (!TextUtils.isEmpty(AdConfig.getInstance().bdingHost)) {
            server = AdConfig.getInstance().bdingHost;
        } else {
            server = getBaseUrl();
        }
        return server + "/extra/" + "APP_ID_PLACEHOLDER" + "/" + String.valueOf(versionCode) + "/" + "ktbding.html";
    }

    /**
     * Built on getBaseUrl rather than BookImageLoader.getImageServer, so the image-server
     * preference does not affect category images.
     */
    public static String getCategoryImageUrl(String category) {
        return getBaseUrl()+"/BookFiles/BookImages/Category/"+category+".png";
    }
    public static String getFemaleTopPageUrl(String rankType, String filterOrder) {
        return  getBaseUrl() + "/top/lady/more/" + rankType + '/' + filterOrder + ".html";
    }

    /**
     * Falls back to getBaseUrl when the ad-config report host is null or empty, giving
     * base+"/apply/report".
     */
    public static String getReportUrl() {
        String server;
        if (!TextUtils.isEmpty(AdConfig.getInstance().bdingSbHost)) {
            server = AdConfig.getInstance().bdingSbHost;
        } else {
            server = getBaseUrl();
        }
        return server + "/apply" + "/" + "report";
    }

    public static String getBookActionUrl4() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    /**
     * Defaults to the male page and switches to the female one when isMaleSelected is false;
     * getBannerUrl follows the same pattern.
     */
    public static String getHomeUrl() {
        String home_url = "/man.html";
        String url_logo = "v4/gudianbiquge";
        if(!BookshelfManager.getInstance().isMaleSelected()){
              home_url = "/lady.html";
        }
        return getBaseUrl()+"/"+url_logo+home_url;
    }

    public static String getBannerUrl() {
        String res_url = "/banner_man.html";
        String url_logo = "v4/gudianbiquge";
        if(!BookshelfManager.getInstance().isMaleSelected()){
            res_url = "/banner_lady.html";
        }
        return getBaseUrl()+"/"+url_logo+res_url;
    }

    public static String getTopIndexUrl() {
        String url;
        if(BookshelfManager.getInstance().isMaleSelected()){
            url ="/top/man/index.html";
        }else{
            url ="/top/lady/index.html";
        }
        return getBaseUrl()+url;
    }

    public static String getPersonalListUrl() {
        return getBaseUrl()+"/shudan/personallist/";
    }

    public static String getUserListUrl() {
        return getBaseUrl()+"/UserListAction.aspx";
    }

    /**
     * Same string as getUserListUrl and getUserListUrl3.
     */
    public static String getUserListUrl2() {
        return getBaseUrl()+"/UserListAction.aspx";
    }

    public static String getUserListUrl3() {
        return getBaseUrl()+"/UserListAction.aspx";
    }

    public static String getBookActionUrl5() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    public static String getBookActionUrl6() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    public static String getBookCategoryUrl() {
        return getBaseUrl()+"/BookCategory.html";
    }

    public static String getBookActionUrl7() {
        return getBaseUrl()+"/BookAction.aspx";
    }
    public static String getFontListUrl() {
        String url_logo = "v4/gudianbiquge";
        return getBaseUrl() + '/'+url_logo+"/fontlist.html";
    }


    public static String getBookActionUrl8() {
        return getBaseUrl()+"/BookAction.aspx";
    }

    public static String getRegisterUrl() {
        return getBaseUrl()+"/register.aspx";
    }

    public static String getLoginUrl() {
        return getBaseUrl()+"/Login.aspx";
    }

    public static String getLogoutUrl() {
        return getBaseUrl()+"/Logout.aspx";
    }

    public static String getSearchEngineUrl() {
        String url_logo = "v4/gudianbiquge";
        return getBaseUrl() + '/'+url_logo+"/SearchEngine.html";
    }

    public static String getHotBookUrl() {
        return getBaseUrl()+"/StaticFiles/HotBook1000.html";
    }

    /**
     * Same address as getBookshelfUrl.
     */
    public static String getBookshelfPageUrl() {
        return getBaseUrl()+"/Bookshelf.aspx";
    }

    public static String getBookActionUrl9() {
        return getBaseUrl()+"/BookAction.aspx";
    }


}
