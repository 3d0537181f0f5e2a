/*
 * Fetches text and JSON over OkHttp and keeps a per-URL response cache in a LitePal CacheBean
 * table that is keyed by URL and stamped with the server's Last-Modified header. Every requestJson
 * overload delegates to a requestString overload and parses the result. The GET path can serve a
 * fresh-enough cached row without any network call, sends If-Modified-Since, and falls back to the
 * cached row on failure. The POST path caches similarly. initHttpClient must register the shared
 * client with NetClient first, because each request method takes it from NetClient.getInstance().
 */
package com.nornenix.ebook.app.net.manager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.cookie.CookieJarImpl;
import com.nornenix.ebook.app.net.cookie.store.PersistentCookieStore;
import com.nornenix.ebook.app.net.https.SslUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class HttpHelper {
    /**
     * OkDownload uses this map as a set of URLs with a download in progress, with each key mapped
     * to itself. An entry is added when a download starts and removed when it succeeds or fails.
     */
    public static Map<String, String> runningTasks = new HashMap<>();

    public static OkDownload newDownloader(Context context) {
        return new OkDownload(context);
    }

    public static HttpRequester newRequester(Context context, HttpMethod method) {
        return new HttpRequester(context, method);
    }

    public static JSONObject requestJson(String url) {
        return requestJson(url, false);
    }

    public static JSONObject requestJson(String url, Map<String, String> headers) {
        return requestJson(url, headers, false);
    }

    /**
     * Returns null when the response text is empty or null, or when it is not a valid JSON object,
     * because the parse exception is caught here.
     */
    public static JSONObject requestJson(String url, Map<String, String> headers, boolean isUseCache) {
        try {
            String result = requestString(url, headers, isUseCache);
            if (!TextUtils.isEmpty(result)) {
                return new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject requestJson(String url, boolean isUseCache) {
        return requestJson(url, isUseCache, false);
    }

    public static JSONObject requestJson(String url, boolean isUseCache, boolean forceUseCache) {
        try {
            String result = requestString(url, isUseCache, forceUseCache, false);
            if (!TextUtils.isEmpty(result)) {
                return new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject requestJson(String url, boolean isUseCache, boolean forceUseCache, boolean isSaveOthers) {
        try {
            String result = requestString(url, isUseCache, forceUseCache, isSaveOthers);
            if (!TextUtils.isEmpty(result)) {
                return new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a cache row only when the response carries a Last-Modified header. Existing rows for
     * the URL are deleted first, so each URL keeps at most one row. The isSaveOthers flag marks
     * the row with clear set to "true"; otherwise that field is left unset.
     */
    private static void saveCache(Response response, String url, String data, boolean isSaveOthers) {
        try {
            Headers headers = response.headers();
            if (headers != null && headers.size() > 0) {
                String lastModified = headers.get("Last-Modified");
                if (TextUtils.isEmpty(lastModified)) {
                    return;
                }
                DataSupport.deleteAll(CacheBean.class, "url = ?", url);
                CacheBean cacheBean = new CacheBean();
                cacheBean.setUrl(url);
                cacheBean.setData(data);
                cacheBean.setTime(System.currentTimeMillis());
                cacheBean.setLastModified(lastModified);
                if (isSaveOthers) {
                    cacheBean.setClear("true");
                }
                cacheBean.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each client built here has cookies persisted per application and a 10 second connect timeout
     * and read timeout (10 * 1000 ms).
     */
    public static void initHttpClient(Application application) {
        SslUtils.SslParams sslParams = SslUtils.getSslSocketFactory(null, null, null);
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager);
        builder.cookieJar(new CookieJarImpl(new PersistentCookieStore(application)));
        builder.connectTimeout(10 * 1000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(10 * 1000L, TimeUnit.MILLISECONDS);
        NetClient.initClient(builder.build());
    }

    /**
     * Both requestString variants tag each request with its URL, so passing that URL cancels those
     * calls.
     */
    public static void cancelRequests(Object tag) {
        NetClient.getInstance().cancelTag(tag);
    }

    /**
     * The map entries are sent as a form-encoded POST body, not as HTTP headers. The cached row
     * for the URL is looked up before the call, so it can serve as a fallback.
     */
    public static String requestString(String url, Map<String, String> headers, boolean isUseCache) {
        CacheBean cacheBean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
        FormBody.Builder headBuilder = new FormBody.Builder();
        if (headers != null) {
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (null != key) {
                    // Null keys are skipped, but null values are passed through to FormBody as
                    // they are.
                    headBuilder.add(key, headers.get(key));
                }
            }
        }
        FormBody realHeads = headBuilder.build();
        Request.Builder builder = new Request.Builder().url(url).tag(url).post(realHeads);
        if (isUseCache && null != cacheBean) {
            String lastModified = cacheBean.getLastModified();
            if (!TextUtils.isEmpty(lastModified)) {
                builder.header("If-Modified-Since", cacheBean.getLastModified());
            }
        }
        Request request = builder.build();
        Call call = NetClient.getInstance().getOkHttpClient().newCall(request);
        Response response;
        String data = null;
        try {
            response = call.execute();
            // OkHttp counts only 2xx codes as successful, so a 304 reply to If-Modified-Since goes
            // to the else branch and is answered from the cache.
            if (response.isSuccessful()) {
                data = response.body().string();
                try {
                    Headers headers1 = response.headers();
                    if (headers1 != null && headers1.size() > 0) {
                        String lastModified = headers1.get("Last-Modified");
                        if (!TextUtils.isEmpty(lastModified)) {
                            // This is the same replace-then-save step as saveCache, except that
                            // the clear flag is never set on this path.
                            DataSupport.deleteAll(CacheBean.class, "url = ?", url);
                            CacheBean newCache = new CacheBean();
                            newCache.setUrl(url);
                            newCache.setData(data);
                            newCache.setTime(System.currentTimeMillis());
                            newCache.setLastModified(lastModified);
                            newCache.save();
                            return data;
                        }
                    }
                } catch (Exception saveEx) {
                    saveEx.printStackTrace();
                }
                return data;
            } else {
                response.close();
                if (isUseCache && null != cacheBean) {
                    return cacheBean.getData();
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a network or I/O exception, the cached data is returned only when isUseCache
            // is set; otherwise the method returns null.
            if (isUseCache && null != cacheBean) {
                data = cacheBean.getData();
            }
        }
        return data;
    }

    public static String requestString(String url) {
        return requestString(url, false);
    }

    public static String requestString(String url, boolean isUseCache) {
        return requestString(url, isUseCache, false);
    }

    public static String requestString(String url, boolean isUseCache, boolean forceUseCache) {
        return requestString(url, isUseCache, forceUseCache, false);
    }

    /**
     * The forceUseCache flag can return the cached body with no network call at all. Otherwise the
     * method sends a conditional GET, and on any failure it falls back to the cached row, if
     * caching is allowed.
     */
    public static String requestString(String url, boolean isUseCache, boolean forceUseCache, boolean isSaveOthers) {
        CacheBean cacheBean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
        String data = null;
        if (forceUseCache) {
            if (null != cacheBean) {
                // Cached data is used for up to 7 days, 3 days for the search engine URL
                long time = cacheBean.getTime();
                int daysBetween = TimeFormatter.daysBetween(time, System.currentTimeMillis());
                int maxDay = 7;
                String searchEngineUrl = ServerUrls.getSearchEngineUrl();
                // Example: a row saved 5 days ago is served for an ordinary URL (5 <= 7) but
                // refetched for the search engine URL (5 > 3).
                if (searchEngineUrl.equals(url)) {
                    maxDay = 3;
                }
                boolean isInCacheTime = daysBetween <= maxDay && !(maxDay == 0);
                if (isInCacheTime) {
                    String temp = cacheBean.getData();
                    // An empty cached body is not returned here. It stays in data, though, and
                    // becomes the result if building the request fails.
                    data = temp;
                    if (!TextUtils.isEmpty(temp)) {
                        return temp;
                    }
                }
            }
        }
        Call call;
        try {
            Request.Builder builder = new Request.Builder();
            Request.Builder requestBuilder = builder.url(url).tag(url).get();
            if (isUseCache && null != cacheBean) {
                String lastModified = cacheBean.getLastModified();
                String cacheData = cacheBean.getData();
                // The conditional header is only sent when there is cached data to fall back on,
                // so a 304 reply never leaves the method with nothing to return.
                if (!TextUtils.isEmpty(lastModified) && !TextUtils.isEmpty(cacheData)) {
                    requestBuilder.header("If-Modified-Since", cacheBean.getLastModified());
                }
            }
            Request request = requestBuilder.build();
            call = NetClient.getInstance().getOkHttpClient().newCall(request);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
        Response response;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                data = response.body().string();
                // Cached only when Last-Modified is present; the body is still returned either
                // way.
                saveCache(response, url, data, isSaveOthers);
                return data;
            }
            // The headers were already read into the Response object, so saveCache below can still
            // read them after the body is closed.
            response.close();
            if (isUseCache && null != cacheBean) {
                int code = response.code();
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    data = cacheBean.getData();
                    // A 304 re-saves the old body with a new time and the newly sent
                    // Last-Modified, which restarts the forceUseCache window. If the 304 carries
                    // no Last-Modified, the row is left as it was.
                    saveCache(response, url, data, isSaveOthers);
                    return data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isUseCache && null != cacheBean) {
                data = cacheBean.getData();
            }
        }
        return data;
    }

    public enum HttpMethod {
        get,
        post,
        postString,
        put,
        delete
    }
}
