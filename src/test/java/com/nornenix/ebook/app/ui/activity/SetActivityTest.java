/*
 * Drives SetActivity against the test server. Before each test the click debounce is set to zero
 * so that repeated clicks on one view register, and after each test it goes back to 500 ms.
 * dialogAfterClicking clicks a view and waits for a new DialogTips, and confirm presses the
 * dialog's positive button and runs the main looper. One test downloads the update APK and checks
 * its MD5 against the version response. The other fills the chapter cache and the CacheBean table
 * and checks what each clear action removes.
 */
package com.nornenix.ebook.app.ui.activity;

import static com.nornenix.ebook.app.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The version label, the update check that downloads the APK (and offers to install it next time), and clearing the caches. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private SetActivity activity;

    @Before
    public void open() {
        TestServer.pointAppAt();
        // clickIntervalMs is static and shared by every test, hence the reset in restoreDebounce.
        // At the 500 ms interval, the second click on the update row within one test could be
        // dropped.
        DebouncedClickListener.clickIntervalMs = 0;
        activity = Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    @After
    public void restoreDebounce() {
        DebouncedClickListener.clickIntervalMs = 500;
    }

    private DialogTips dialogAfterClicking(int id) throws Exception {
        // The dialog shown before the click is remembered so that an older DialogTips cannot end
        // the wait at once.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(id).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DialogTips);
        return (DialogTips) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDownloadsTheApk() throws Exception {
        // The version label reads v1.0. The check then finds a newer version, shown as a titled
        // dialog with no toast.
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.set_soft_version_txt)).getText().toString());
        DialogTips update = dialogAfterClicking(R.id.set_checknew_layout);
        assertEquals("发现新版本", ((ShadowAlertDialog) shadowOf(update)).getTitle().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The test asks the version URL itself for the first newAndroid entry to learn its file
        // name and md5. The app stores the download under that file name with "2" appended, so a
        // file app.apk gives the key app.apk2.
        JSONObject version = HttpHelper.requestJson(ServerUrls.getVersionUrl()).getJSONObject("data").getJSONArray("newAndroid").getJSONObject(0);
        final String key = version.getString("file") + "2";
        confirm(update);
        // The wait ends when the key exists. ResourceUtils.md5 of the stored value must then equal
        // the server's md5 field.
        idleUntil(() -> PreferenceHelper.getInstance().contains(key));
        assertEquals(version.getString("md5"), ResourceUtils.md5(PreferenceHelper.getInstance().getString(key, "")));

        // A second check, made once the APK is stored, offers to install instead of showing the
        // update dialog again.
        DialogTips install = dialogAfterClicking(R.id.set_checknew_layout);
        assertEquals("新版本已下载完成，是否立即安装？", ((ShadowAlertDialog) shadowOf(install)).getMessage().toString());
    }

    @Test
    public void clearReadingAndOtherCaches() throws Exception {
        // One chapter text is cached and a CollectBook is saved with state 2 and progress 3, so
        // the effect of the disk-cache clear can be seen on both.
        BookChapterManager.saveTextContent("1001", "100101", "第一章的正文");
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setState(2);
        book.setProgress(3);
        book.save();
        confirm(dialogAfterClicking(R.id.clear_disk_cache_layout));
        idleUntil(() -> "清除完成".equals(ShadowToast.getTextOfLatestToast()));
        // The clear deletes the cached chapter and resets the row to progress 0 and state 1, but
        // keeps the row itself.
        assertFalse(BookChapterManager.isChapterCached("1001", "100101"));
        CollectBook cleared = DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class);
        assertEquals(0, cleared.getProgress());
        assertEquals(1, cleared.getState());

        // Two CacheBean rows differ only in their clear field, stored as the strings true and
        // false.
        for (String clear : new String[]{"true", "false"}) {
            CacheBean cache = new CacheBean();
            cache.setUrl("page-" + clear);
            cache.setClear(clear);
            cache.save();
        }
        // The toast record is reset, otherwise the earlier toast with the same text would end the
        // next wait at once.
        ShadowToast.reset();
        confirm(dialogAfterClicking(R.id.clear_other_cache_layout));
        idleUntil(() -> "清除完成".equals(ShadowToast.getTextOfLatestToast()));
        // Only the row whose clear flag is the string true is deleted.
        assertNull(DataSupport.where("url = ?", "page-true").findFirst(CacheBean.class));
        assertNotNull(DataSupport.where("url = ?", "page-false").findFirst(CacheBean.class));
    }
}
