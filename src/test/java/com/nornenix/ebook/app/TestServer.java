package com.nornenix.ebook.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.sohu.cyan.android.sdk.api.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/** The stand-in server for tests: started once per JVM, and the app pointed at it. */
public final class TestServer {
    private static final String[] HOSTS = {"https://api.novelhost.example", "https://sdk.novelhost.example",
            "https://update.novelhost.example", "http://zhannei.baidu.com", "http://api.xuli.com"};
    private static StandInServer server;

    public static synchronized String url() {
        if (server == null) server = StandInServer.start();
        return server.baseUrl();
    }

    /**
     * Points the API host, each fixed host literal and the comment SDK's host at the server. The
     * preference store is a static that kept the first test's application: it starts anew, so no
     * setting leaks from one test into the next.
     */
    public static void pointAppAt() {
        try {
            Field store = PreferenceHelper.class.getDeclaredField("mInstance");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppSettings settings = AppSettings.getInstance();
        settings.setHost(url());
        for (String host : HOSTS) settings.setHostOverride(host, url());
        Config.host = url();
    }

    /** Registers the user (password "secret1") on the server and logs the app in as it. */
    public static void logInNewUser(String name) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("action", "newuser");
        form.put("username", name);
        form.put("password", "secret1");
        form.put("repassword", "secret1");
        HttpHelper.requestJson(ServerUrls.getRegisterUrl(), form);
        UserManager.getInstance().loginWithCredentials(name, "secret1");
        idleUntil(UserManager.getInstance()::isLoggedIn);
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds
     * (network answers arrive from real background threads); fails after 20 s.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Reads the ad config from the stand-in; waits until the switch is on and the last slot is parsed. */
    public static void loadAdConfig(Activity host) throws Exception {
        AtomicBoolean open = new AtomicBoolean();
        AdConfig.getInstance().init(host, open::set);
        // the slots are parsed on the scheduler's worker after the switch is told; the footprint slot is last
        idleUntil(() -> open.get() && AdConfig.getInstance().getMyFootprint() != null);
    }

    /**
     * Waits until FifoTaskScheduler's one worker has run the tasks queued so far, and those that they
     * queue in turn: a task queued behind them runs only then.
     */
    public static void idleUntilWorkerDone() throws Exception {
        for (int round = 0; round < 3; round++) {
            AtomicBoolean ran = new AtomicBoolean();
            FifoTaskScheduler.getInstance().execute(() -> ran.set(true));
            idleUntil(ran::get);
        }
    }
}
