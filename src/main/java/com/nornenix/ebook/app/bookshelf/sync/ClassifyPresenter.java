/*
 * Loads the category list and pages of books for a chosen category, each on its own AsyncTask, and
 * reports both to a BookListView. The two tasks are independent: a new loadClassify cancels only
 * an earlier category load, and a new loadBooks cancels only an earlier page load. Superseded
 * tasks never reach onPostExecute, so the view only receives the latest result of each kind.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bookshelf.view.BookListView;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassifyPresenter {
    private BookListView view;
    private AsyncTask<Void, Void, List<Classify>> classifyTask;
    private AsyncTask<Void, Void, List<Book>> bookTask;

    public ClassifyPresenter(BookListView view) {
        this.view = view;
    }

    public void loadClassify() {
        if (classifyTask != null) {
            classifyTask.cancel(true);
        }
        classifyTask = new AsyncTask<Void, Void, List<Classify>>() {
            @Override
            protected List<Classify> doInBackground(Void... params) {
                try {
                    JSONObject result = HttpHelper.requestJson(ServerUrls.getBookCategoryUrl(), true, true);
                    if (result != null) {
                        List<Classify> list = GsonDataHelper.formListToClassify(result);
                        if (list != null) {
                            return list;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both a failed request and a parse error come back as null here.
                return null;
            }

            @Override
            protected void onPostExecute(List<Classify> result) {
                super.onPostExecute(result);
                // A null list and a zero-length list both lead to showEmpty.
                if (result != null && result.size() > 0) {
                    view.showClassify(result);
                } else {
                    view.showEmpty();
                }
            }
        };
        classifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The category's id and type, together with the page number as a string, select the URL that
     * is fetched in the background.
     */
    public void loadBooks(Classify classify, int page) {
        final String url;
        int type = classify.getCategoryType();
        // Type 19 uses the male top-page URL and type 20 the female one. Any other type falls back
        // to the same URL as type 19.
        if (type == 19) {
            url = ServerUrls.getMaleTopPageUrl(classify.getId(), String.valueOf(page));
        } else if (type == 20) {
            url = ServerUrls.getFemaleTopPageUrl(classify.getId(), String.valueOf(page));
        } else {
            url = ServerUrls.getMaleTopPageUrl(classify.getId(), String.valueOf(page));
        }
        if (bookTask != null) {
            bookTask.cancel(true);
        }
        bookTask = new AsyncTask<Void, Void, List<Book>>() {
            // hasNext is written in doInBackground and read in onPostExecute. AsyncTask makes the
            // background writes visible to onPostExecute, so the flag belongs to the same response
            // as the list.
            private boolean hasNext;

            @Override
            protected List<Book> doInBackground(Void... params) {
                JSONObject result = HttpHelper.requestJson(url, true);
                if (result != null) {
                    try {
                        // If the response has no data object, the next line throws. The exception
                        // is caught and the null return leads to showEmpty.
                        JSONObject data = result.optJSONObject("data");
                        hasNext = data.optBoolean("HasNext");
                        JSONArray array = data.optJSONArray("BookList");
                        List<Book> records = GsonDataHelper.formClassListToBook(array);
                        return records;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> result) {
                super.onPostExecute(result);
                // Unlike loadClassify, an empty but non-null page still goes to showBooks, along
                // with the HasNext flag from the response.
                if (result != null) {
                    view.showBooks(result, hasNext);
                } else {
                    view.showEmpty();
                }
            }
        };
        bookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
