/*
 * Exercises HttpHelper directly in four ways: a cached JSON GET that revalidates, a Map sent as a
 * form POST, a session carried across requests, and a file download with its listener events.
 * Before each test, TestServer.pointAppAt runs so that ServerUrls builds addresses for the test
 * server. The cache test edits LitePal's CacheBean table so a kept answer can be told from a fresh
 * one.
 */
package com.nornenix.ebook.app.net;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.net.manager.DownloadListener;
import com.nornenix.ebook.app.net.manager.HttpHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The network layer against the stand-in server: cached GET, form POST, session cookie, download. */
@RunWith(RobolectricTestRunner.class)
public class NetLayerTest {

    @Before
    public void pointAtServer() {
        TestServer.pointAppAt();
    }

    /**
     * Builds a form from alternating keys and values; for example form("cache", "no") gives
     * {cache=no}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    @Test
    public void jsonGetIsCachedAndRevalidated() throws Exception {
        String url = ServerUrls.getInfoUrl("1001");
        // Passing true stores the answer in CacheBean, keyed by the URL, together with a
        // lastModified value that the next line requires.
        assertEquals("星河剑尊", HttpHelper.requestJson(url, true).getJSONObject("data").getString("Name"));
        assertNotNull(DataSupport.where("url = ?", url).findFirst(CacheBean.class).getLastModified());
        // the kept copy is marked: an unchanged answer (304) hands back the kept copy
        ContentValues marked = new ContentValues();
        marked.put("data", "{\"data\":{\"Name\":\"kept\"}}");
        // The kept copy's data is rewritten, so an answer served from it can be told apart from
        // the server's body.
        DataSupport.updateAll(CacheBean.class, marked, "url = ?", url);
        // With true the request revalidates. The server reports no change, so the rewritten copy
        // comes back.
        assertEquals("kept", HttpHelper.requestJson(url, true).getJSONObject("data").getString("Name"));
        // The one-argument call returns the server's body again, not the rewritten copy.
        assertEquals("星河剑尊", HttpHelper.requestJson(url).getJSONObject("data").getString("Name"));
    }

    @Test
    public void mapIsSentAsAFormPost() throws Exception {
        // The empty author still goes into the form. The server answers with id 1001 for this book
        // name.
        JSONObject answer = HttpHelper.requestJson(ServerUrls.getBookActionUrl(),
                form("action", "bookid", "bookname", "星河剑尊", "author", ""));
        assertEquals("1001", answer.getJSONObject("data").getString("bookid"));
    }

    @Test
    public void loginSessionCookieGoesWithLaterRequests() throws Exception {
        // Registers the account used below; this answer is not checked.
        HttpHelper.requestJson(ServerUrls.getRegisterUrl(),
                form("action", "newuser", "username", "netuser", "password", "secret1", "repassword", "secret1"));
        // Before login the bookshelf answers status 0, and after it status 1. The later request
        // therefore carried the session set up by the login.
        assertEquals(0, HttpHelper.requestJson(ServerUrls.getBookshelfUrl(), form("cache", "no")).getInt("status"));
        JSONObject login = HttpHelper.requestJson(ServerUrls.getLoginUrl(),
                form("action", "login", "username", "netuser", "password", "secret1"));
        // Login success is read from data.Status, which is a different field, with different case,
        // from the top-level status.
        assertEquals(1, login.getJSONObject("data").getInt("Status"));
        assertEquals(1, HttpHelper.requestJson(ServerUrls.getBookshelfUrl(), form("cache", "no")).getInt("status"));
    }

    @Test
    public void downloadReportsProgressAndSuccess() throws Exception {
        // Events are kept as strings in arrival order. The checks can then require start first and
        // a progress entry equal to the full size.
        final List<String> events = new ArrayList<>();
        final File[] saved = new File[1];
        HttpHelper.newDownloader(RuntimeEnvironment.getApplication()).setUrl(TestServer.url() + "/apk/ebook-2.apk")
                .start(new DownloadListener() {
                    @Override
                    public void onStart() {
                        events.add("start");
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        events.add("progress " + current);
                    }

                    @Override
                    public void onSuccess(File file, String url) {
                        saved[0] = file;
                    }

                    @Override
                    public void onError(Exception e, String url) {
                        events.add("error " + e);
                    }
                });
        // The wait ends on success or on error. A failed download therefore stops the wait, and
        // its error shows in the assertion message below.
        idleUntil(() -> saved[0] != null || events.toString().contains("error"));
        assertEquals("start", events.get(0));
        // The expected size comes from the file the server serves, read by a path relative to the
        // test run's working directory.
        long size = new File("stubs/standin/data/apk/ebook-2.apk").length();
        // A progress entry equal to the file size shows that progress was reported up to the whole
        // file.
        assertTrue(events.toString(), events.contains("progress " + size));
        assertEquals(size, saved[0].length());
    }
}
