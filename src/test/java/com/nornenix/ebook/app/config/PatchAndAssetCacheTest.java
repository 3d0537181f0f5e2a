/*
 * Checks two start-up jobs. In the first test, AdConfig.init on a bare activity leads to a patch
 * being stored: the version lands in CacheBean under APP_PATCH_VERSION_KEY1, patch.apk appears in
 * the app's tinker directory, the server receives a report with rcode 0, and the settings screen
 * shows the patched version. A second checkPatch must then add no report. The second test has
 * BookCacheManager import the bundled archive, then checks the book row, its three chapters and
 * its cached info entry.
 */
package com.nornenix.ebook.app.config;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Once the ad config is in, the newest patch is fetched, checked, handed to Tinker and reported (and not again); the bundled archive is imported. */
@RunWith(RobolectricTestRunner.class)
public class PatchAndAssetCacheTest {

    /**
     * Reads the reports the server has received, using the same HttpHelper the app uses. The
     * array's length serves as the count of reports sent.
     */
    private static JSONArray reports() throws Exception {
        return HttpHelper.requestJson(ServerUrls.getReportUrl()).getJSONObject("data").getJSONArray("reports");
    }

    /**
     * Queues a marker job on FifoTaskScheduler and waits until it has run. The test relies on jobs
     * queued before it, such as any from checkPatch, having run by then.
     */
    private static void awaitTasks() throws Exception {
        final boolean[] done = new boolean[1];
        FifoTaskScheduler.getInstance().execute(() -> done[0] = true);
        idleUntil(() -> done[0]);
    }

    @Test
    public void patchIsFetchedCheckedAndReported() throws Exception {
        TestServer.pointAppAt();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdConfig.getInstance().init(activity, null);
        // The stored version row is awaited before anything else is read.
        idleUntil(() -> DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY1").findFirst(CacheBean.class) != null);
        // the report is sent in the background after the version is stored
        idleUntil(() -> reports().length() > 0);
        assertEquals("1", DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY1").findFirst(CacheBean.class).getData());
        // getDir with mode 0 is MODE_PRIVATE. The patch is expected there as patch.apk.
        assertTrue(new File(activity.getDir("tinker", 0), "patch.apk").isFile());
        JSONArray reports = reports();
        // The newest report is the last entry. For the first patch it carries rcode 0, with puid
        // and vuid both 1.
        JSONObject last = reports.getJSONObject(reports.length() - 1);
        assertEquals("0", last.getString("rcode"));
        assertEquals("1", last.getString("puid"));
        assertEquals("1", last.getString("vuid"));
        SetActivity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
        // Once patch version 1 is in, the settings screen is expected to show v1.0_1.
        assertEquals("v1.0_1", ((TextView) settings.findViewById(R.id.set_soft_version_txt)).getText().toString());

        // A second check after the patch is stored. The report count taken above must not change,
        // so a version already applied is not reported again.
        AppActions.checkPatch(activity);
        awaitTasks();
        assertEquals(reports.length(), reports().length());
    }

    @Test
    public void bundledArchiveIsImported() throws Exception {
        // No server setup is done here, since the import is fed through loadAssetCache on the
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookCacheManager.getInstance().loadAssetCache(activity);
        // The CacheBean row keyed cachebooks.zip marks the import as done, so every check below
        // waits on it.
        idleUntil(() -> DataSupport.where("url = ?", "cachebooks.zip").findFirst(CacheBean.class) != null);
        CollectBook book = DataSupport.where("collectId = ?", "1003").findFirst(CollectBook.class);
        assertEquals("龙脉天书", book.getName());
        for (String cid : new String[]{"100301", "100302", "100303"}) {
            assertTrue(cid, BookChapterManager.isChapterCached("1003", cid));
        }
        // The import also stores the book's info answer under its info URL. That is the same url
        // key that cached info requests use.
        assertTrue(DataSupport.where("url = ?", ServerUrls.getInfoUrl("1003")).findFirst(CacheBean.class) != null);
    }
}
