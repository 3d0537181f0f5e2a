/*
 * Loads the lists behind the bookshelf screens and hands them to one BookListView2. Each public
 * method starts its own AsyncTask on the shared thread pool. The background part reads LitePal
 * tables or a JSON page from the server, and onPostExecute passes the result to the view on the UI
 * thread. A null result becomes onLoadFailed; a list, even an empty one, is shown. The paged
 * methods also report whether another page exists. Calls are independent: nothing orders them and
 * they share no state except the view.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.bookshelf.view.BookListView2;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookListLoader {
    /**
     * Receives every result and every failure; it is only called from onPreExecute or
     * onPostExecute, so always on the UI thread.
     */
    private BookListView2 bookView;

    /**
     * Each task field holds the most recently started task of its kind and is replaced on the next
     * call of the matching method.
     */
    private AsyncTask<Void, Void, List<Book>> bookTask;
    private AsyncTask<Void, Void, List<Book>> bookPageTask;

    private AsyncTask<Void, Void, List<BookElement>> elementTask;
    private AsyncTask<Void, Void, List<BookElement>> elementPageTask;

    public BookListLoader(BookListView2 bookView) {
        this.bookView = bookView;
    }

    /**
     * Local lists only, chosen by type: draft book lists, or released or collected elements.
     * Always reports hasNext false because these lists are not paged.
     */
    public void loadBookElements(final String type) {
        elementTask = new AsyncTask<Void, Void, List<BookElement>>() {
            @Override
            protected void onPostExecute(List<BookElement> items) {
                super.onPostExecute(items);
                if (items != null) {
                    bookView.showBookElements(items, false);
                } else {
                    bookView.onLoadFailed();
                }
            }

            @Override
            protected List<BookElement> doInBackground(Void... params) {
                // An unknown type, or an error in a branch, leaves this list empty or partly
                // filled, so the view gets a list and not a failure.
                List<BookElement> items = new LinkedList<>();
                if ("my_draftBox".equals(type)) {
                    try {
                        // Newest draft first, by saveTime.
                        List<CreateBookList> lists = DataSupport.order("saveTime desc").find(CreateBookList.class);
                        if (lists == null) return items;

                        for (CreateBookList bookList : lists) {
                            // The per-row try skips one bad draft and keeps the others.
                            try {
                                BookElement item = new BookElement();
                                item.setListId(String.valueOf(bookList.getBookListId()));
                                item.setTitle(bookList.getTitle());
                                item.setDescription(bookList.getIntro());
                                String books = bookList.getBooks();
                                // A draft with no books keeps BookElement's own defaults for cover
                                // and count, so only drafts that hold books show them.
                                if (!TextUtils.isEmpty(books)) {
                                    item.setCover(bookList.getCover());
                                    item.setBookCount(bookList.getBookCount());
                                }
                                items.add(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("my_release".equals(type)) {
                    try {
                        List<BookElement> mylist = DataSupport.where("type = ?", "my_release").find(BookElement.class);
                        if (mylist != null) {
                            // Sorted by BookElement's natural order, so it must implement
                            // Comparable; the query alone gives no order.
                            Collections.sort(mylist);
                            items.addAll(mylist);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("my_collect".equals(type)) {
                    try {
                        List<BookElement> mylist = DataSupport.where("type = ?", "my_collect").find(BookElement.class);
                        if (mylist != null) {
                            Collections.sort(mylist);
                            items.addAll(mylist);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }
        };
        // The thread-pool executor lets this task run beside the other loaders' tasks rather than
        // queue behind them, as plain execute would.
        elementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads one server page of elements for a book list. With showLoading the view first gets a
     * null list to show its loading state.
     */
    public void loadElements(final String listId, final int page, final boolean showLoading) {
        elementPageTask = new AsyncTask<Void, Void, List<BookElement>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the write
            // visible. It stays false unless a page with items arrives.
            private boolean hasNext;

            @Override
            protected void onPostExecute(List<BookElement> items) {
                super.onPostExecute(items);
                if (items != null) {
                    bookView.showBookElements(items, hasNext);
                } else {
                    bookView.onLoadFailed();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showLoading) {
                    // Runs before the request, so hasNext is still false here.
                    bookView.showBookElements(null, hasNext);
                }
            }

            @Override
            protected List<BookElement> doInBackground(Void... params) {
                // If the request gives no JSON this empty list is returned, and the view shows an
                // empty page rather than a failure.
                List<BookElement> items = new ArrayList<>();
                String url = ServerUrls.getShudanListUrl(listId, String.valueOf(page));
                JSONObject json = HttpHelper.requestJson(url, true, true);
                if (json != null) {
                    try {
                        List<BookElement> data = GsonDataHelper.formClassListToBookElement(json.optJSONArray("data"));
                        // A page with items means "ask for more": page 3 with 10 items sets true,
                        // an empty page 4 sets false and paging stops.
                        hasNext = data != null && data.size() > 0;
                        // If the parser returns null, items becomes null and onPostExecute reports
                        // onLoadFailed.
                        items = data;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }
        };
        elementPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads one page of books for a category. The server's HasNext flag says whether more pages
     * exist.
     */
    public void loadBooks(final String categoryUrl, String categoryIndex, int page) {
        // The URL is built on the calling thread before the task starts, so only the request and
        // the parse run in the background.
        final String url = ServerUrls.getCategoryUrl(categoryUrl, categoryIndex, String.valueOf(page));
        bookPageTask = new AsyncTask<Void, Void, List<Book>>() {
            private boolean hasNext;

            @Override
            protected void onPostExecute(List<Book> items) {
                super.onPostExecute(items);
                if (items != null) {
                    bookView.showBooks(items, hasNext);
                } else {
                    bookView.onLoadFailed();
                }
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                List<Book> items = null;
                try {
                    JSONObject json = HttpHelper.requestJson(url, true, false, true);
                    if (json != null) {
                        try {
                            JSONObject data = json.optJSONObject("data");
                            // A response without a data object throws here; the exception is
                            // caught, items stays null and the view gets onLoadFailed.
                            hasNext = data.optBoolean("HasNext");
                            items = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return items;
            }
        };
        bookPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as loadBooks, but the URL also carries the fullflow filter and the request uses
     * the two-argument HttpHelper call.
     */
    public void loadBooksByFilter(String categoryUrl, String categoryIndex, String fullflow, int page) {
        final String url = ServerUrls.getTopUrl(categoryUrl, categoryIndex, fullflow, String.valueOf(page));
        bookTask = new AsyncTask<Void, Void, List<Book>>() {
            private boolean hasNext;

            @Override
            protected void onPostExecute(List<Book> items) {
                super.onPostExecute(items);
                if (items != null) {
                    bookView.showBooks(items, hasNext);
                } else {
                    bookView.onLoadFailed();
                }
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                List<Book> items = null;
                JSONObject json = HttpHelper.requestJson(url, true);
                if (json != null) {
                    try {
                        JSONObject data = json.optJSONObject("data");
                        hasNext = data.optBoolean("HasNext");
                        items = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }
        };
        bookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
