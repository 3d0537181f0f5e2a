/*
 * Fetches one book's details off the main thread, hands the result to the view and stores it
 * through BookRepository, and posts recommend and hit actions for a book id. Only one detail
 * request is live at a time, because loadBook cancels the task held in detailTask before starting
 * another. addHit keeps a local CacheBean row per book, so a hit that was already reported
 * recently is not sent again.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bookshelf.model.BookRepository;
import com.nornenix.ebook.app.bookshelf.view.CommentSimpleView;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookDetailPresenter {
    private CommentSimpleView view;
    private AsyncTask<Void, Void, Book> detailTask;
    private BookRepository bookModel;

    public BookDetailPresenter(CommentSimpleView view) {
        this.view = view;
        this.bookModel = new BookRepository();
    }

    /**
     * Any earlier detail task is cancelled first. A cancelled AsyncTask does not run
     * onPostExecute, so a slow older response cannot overwrite the view after a newer load.
     */
    public void loadBook(final String bookId) {
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        detailTask = new AsyncTask<Void, Void, Book>() {
            @Override
            protected Book doInBackground(Void... params) {
                try {
                    JSONObject result = HttpHelper.requestJson(ServerUrls.getInfoUrl(bookId), true, false, true);
                    if (result != null) {
                        Book book = GsonDataHelper.formBook(result);
                        return book;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null response and a thrown exception both end here, and the null result makes
                // onPostExecute call showEmpty.
                return null;
            }

            @Override
            protected void onPostExecute(Book result) {
                super.onPostExecute(result);
                try {
                    if (result == null) {
                        view.showEmpty();
                    } else {
                        view.showBook(result);
                        // The book is shown before it is saved, so a failure while saving is
                        // caught below and does not undo the display.
                        bookModel.saveBook(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addRecommend(String bookId, JsonCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "addbookcommend");
        map.put("bookid", bookId);
        // The request carries the user id from the view, and its outcome goes straight to the
        // caller's callback.
        bookModel.post(view.getUserId(), map, callback);
    }

    public void addHit(final String id) {
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The tag is matched against the CacheBean url column, so each book id has its own
                // reporting record; for example, id 42 uses the tag BOOKDETAIL_ADD_HIT_KEY#42.
                String tag = "BOOKDETAIL_ADD_HIT_KEY#" + id;
                try {
                    // 近期已上报过点击则不再上报
                    CacheBean item = DataSupport.where("url = ?", tag).findFirst(CacheBean.class);
                    if (item != null && TimeFormatter.isRecent(item.getTime())) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, String> map = new HashMap<>();
                map.put("action", "addhit");
                map.put("bookid", id);
                JSONObject result = HttpHelper.requestJson(ServerUrls.getBookActionUrl2(), map);
                if (result != null) {
                    int status = result.optInt("status");
                    // Only status 1 records the report. Any other status or a null response leaves
                    // the cache untouched, so the next call tries again.
                    if (status == 1) {
                        try {
                            // Deleting earlier rows for the tag first leaves one row per book,
                            // holding the time of the latest successful report.
                            DataSupport.deleteAll(CacheBean.class, "url = ?", tag);
                            CacheBean item = new CacheBean();
                            item.setUrl(tag);
                            item.setTime(System.currentTimeMillis());
                            item.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
