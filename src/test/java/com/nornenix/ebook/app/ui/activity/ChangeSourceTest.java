/*
 * Runs the change-source screen in Robolectric against the test server for chapter 100102 of book
 * 1001, taps the row whose source name matches, waits for the screen to close, and reads back the
 * chapter file saved for that chapter. The first test checks that the saved file keeps the chapter
 * text and the upload line but drops the site's mobile line and its navigation word. The second
 * test calls the XPath extractor directly on a small page. setUp points the app at the test server
 * before each test.
 */
package com.nornenix.ebook.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.TestServer;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.HtmlUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The change-of-source rule for another site: its page gives the text its XPath picks, without the site's own line. */
@RunWith(RobolectricTestRunner.class)
public class ChangeSourceTest {

    @Before
    public void setUp() {
        // This must run before any activity is built, so that the screen's requests reach the test
        // server.
        TestServer.pointAppAt();
    }

    private String pick(String webName) throws Exception {
        ChapterBean chapter = new ChapterBean();
        chapter.setNovelId("1001");
        chapter.setOid("100102");
        chapter.setName("第二章 古洞残剑");
        chapter.setUrl(ServerUrls.getBookUrl("1001", "100102"));
        // The book id, name, author and the chapter itself travel as extras on the intent that
        // builds the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeSourceActivity.class)
                .putExtra("bookId", "1001").putExtra("bookName", "星河剑尊").putExtra("author", "云中客")
                .putExtra("chapterBean", chapter);
        final ChangeSourceActivity activity = Robolectric.buildActivity(ChangeSourceActivity.class, intent).setup().visible().get();
        final RecyclerView list = ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // This waits for at least three source rows, but the loop below only looks at rows laid
        // out as children of the list.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() >= 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.item_chapter_source_name_txt);
            // Every row whose name matches is clicked, not just the first one.
            if (webName.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // The file is read only after the activity finishes, which marks that the chosen source
        // has been handled.
        TestServer.idleUntil(activity::isFinishing);
        return FileUtils.readFileToString(BookChapterManager.getChapterFilePath("1001", "1", "100102"), "UTF-8");
    }

    @Test
    public void sitePageKeepsTheTextItsRulesPick() throws Exception {
        String page = pick("书友网");
        // The body is expected with eight leading spaces. The page is passed as the message, so a
        // failure prints what was saved.
        assertTrue(page, page.contains("        后山深谷常年被雾气笼罩"));
        assertTrue(page.contains("本章由书友网会员整理上传"));
        assertFalse(page.contains("手机用户请访问书友网"));
        assertFalse(page.contains("首页"));
    }

    /** A rule that ends in text() gives the text of the node it picks, without the site's own line. */
    @Test
    public void textRuleGivesTheTextItPicks() {
        String page = "<html><body><div id='nav'>首页</div><div id='content'>后山深谷常年被雾气笼罩。\r\n"
                + "手机用户请访问书友网阅读最新章节</div></body></html>";
        // The third argument is the line to strip. The selected text node still ends in \r\n after
        // that line is removed, so the result is trimmed before the comparison, and the nav div is
        // never selected.
        String text = HtmlUtils.extractByXPath(page, "//div[@id='content']/text()", "手机用户请访问书友网阅读最新章节");
        assertEquals("后山深谷常年被雾气笼罩。", text.trim());
    }
}
