/*
 * Builds book lists and banner ads from three server responses and feeds them to a
 * BookCityRankView. Each load runs on its own AsyncTask field and cancels only its own previous
 * run. parseBooks handles the home response and parseRanks the rank response; both flatten it into
 * one list of Book rows. In that list a header row made by createHeader opens each group, and the
 * category type set on each row separates headers, entries and closing rows. parseBook supplies
 * the shared entry fields.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bookshelf.view.BookCityRankView;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeRecommendPresenter {
    private BookCityRankView view;
    private AsyncTask<Void, Void, List<Book>> listTask;
    private AsyncTask<Void, Void, List<AdItem>> adTask;
    private AsyncTask<Void, Void, List<Book>> rankTask;

    public HomeRecommendPresenter(BookCityRankView view) {
        this.view = view;
    }


    public void loadBookCity() {
        if (listTask != null) {
            listTask.cancel(true);
        }
        listTask = new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                view.showLoading();
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                // A null response and a parse exception both return null, which makes the view
                // show its failed state.
                JSONObject result = HttpHelper.requestJson(ServerUrls.getHomeUrl(), true, true);
                if (result != null) {
                    try {
                        List<Book> list = new ArrayList<>();
                        JSONArray array = result.optJSONArray("data");
                        List<Book> books = parseBooks(array);
                        list.addAll(books);
                        return list;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> result) {
                super.onPostExecute(result);
                // An empty but non-null list still goes to showBooks; only null becomes onLoadFailed.
                if (result != null) {
                    view.showBooks(result);
                } else {
                    view.onLoadFailed();
                }
            }
        };
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadBanners() {
        if (adTask != null) {
            adTask.cancel(true);
        }
        adTask = new AsyncTask<Void, Void, List<AdItem>>() {
            @Override
            protected List<AdItem> doInBackground(Void... params) {
                try {
                    JSONObject result = HttpHelper.requestJson(ServerUrls.getBannerUrl(), true, true);
                    if (result != null) {
                        JSONArray array = result.optJSONArray("data");
                        // A missing data array yields null, and the view is not told anything. An
                        // empty array yields an empty list that still goes to showAds.
                        if (array != null) {
                            List<AdItem> lists = new ArrayList<>();
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                // Each element becomes an AdItem built from type, param and
                                // imgurl. A non-object element makes optJSONObject return null,
                                // the next line throws, and the whole banner list is dropped.
                                JSONObject info = array.optJSONObject(i);
                                String type = info.optString("type");
                                String title = info.optString("param");
                                String url = info.optString("imgurl");
                                lists.add(new AdItem(type, title, url));
                            }
                            return lists;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AdItem> result) {
                super.onPostExecute(result);
                // Banner failures are silent: a null list leaves the view untouched, with no empty
                // or failed state.
                if (result != null) {
                    view.showAds(result);
                }
            }
        };
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the rank lists. Like loadBookCity it reports through showBooks and onLoadFailed, and
     * neither method cancels the other's task.
     */
    public void loadRanks() {
        if (rankTask != null) {
            rankTask.cancel(true);
        }
        rankTask = new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected void onPreExecute() {
                // Only super is called here, so unlike loadBookCity no loading state is shown.
                super.onPreExecute();
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                try {
                    JSONObject result = HttpHelper.requestJson(ServerUrls.getTopIndexUrl(), true, true);
                    if (result != null) {
                        List<Book> list = new ArrayList<>();
                        JSONObject array = result.optJSONObject("data");
                        // parseRanks catches errors per section, so a null data object yields an
                        // empty list rather than null. The view then gets showBooks with no rows
                        // instead of onLoadFailed.
                        List<Book> books = parseRanks(array);
                        list.addAll(books);
                        return list;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> result) {
                super.onPostExecute(result);
                if (result != null) {
                    view.showBooks(result);
                } else {
                    view.onLoadFailed();
                }
            }
        };
        rankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each element of the data array may carry a Books array, a Categories array and a BookList
     * object. Every part that is present is appended in that order, titled with the element's
     * Category string. Only the Books part gets a header row in front and type 2 on its entries.
     * For example, an element with 3 Books and 2 Categories adds a header, 3 entries and 2
     * category rows, 6 rows in all.
     */
    private List<Book> parseBooks(JSONArray array) {
        List<Book> books = new ArrayList<>();
        // One try wraps the whole loop. An exception, such as from a null array or a null element,
        // stops parsing there and returns the rows built so far.
        try {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.optJSONObject(i);
                JSONArray data = item.optJSONArray("Books");
                if (data != null) {
                    String title = item.optString("Category");
                    Book titleBook = createHeader(title);
                    books.add(titleBook);
                    for (int j = 0; j < data.length(); j++) {
                        JSONObject object = data.optJSONObject(j);
                        // Null entries inside Books are skipped instead of ending the parse.
                        if (object != null) {
                            Book book = parseBook(object);
                            book.setCategoryTitle(title);
                            book.setCategoryType(2);
                            books.add(book);
                        }
                    }
                }
                JSONArray gender = item.optJSONArray("Categories");
                if (gender != null) {
                    String title = item.optString("Category");
                    int length1 = gender.length();
                    for (int j = 0; j < length1; j++) {
                        JSONObject info = gender.optJSONObject(j);
                        Book book = new Book();
                        book.setCategoryTitle(title);
                        book.setName(info.optString("CategoryName"));
                        book.setId(info.optString("CategoryId"));
                        books.add(book);
                    }
                }

                // BookList is a single object, so it adds at most one row per element, using
                // ListId as the id and ImgUrl as the image.
                JSONObject list = item.optJSONObject("BookList");
                if (list != null) {
                    String title = item.optString("Category");
                    Book book = new Book();
                    book.setCategoryTitle(title);
                    book.setImg(list.optString("ImgUrl"));
                    book.setId(list.optString("ListId"));
                    book.setName(list.optString("Title"));
                    book.setDesc(list.optString("Description"));
                    books.add(book);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

    /**
     * optString returns a default instead of throwing for absent keys, so a partial entry still
     * yields a Book. Color is set to 0, as createHeader does for headers.
     */
    private Book parseBook(JSONObject info) {
        Book book = new Book();
        book.setName(info.optString("Name"));
        book.setId(info.optString("Id"));
        book.setImg(info.optString("Img"));
        book.setAuthor(info.optString("Author"));
        book.setCName(info.optString("CName"));
        book.setDesc(info.optString("Desc"));
        book.setColor(0);
        return book;
    }

    /**
     * Appends up to six sections in a fixed order: hot, over, commend, collect, new, vote. Each
     * present array becomes a header row, then its entries with type 3 and a score, then a closing
     * type-4 row with the same title. For example, a hot array of 3 gives 5 rows, with scores 1, 2
     * and 3 on the middle three. Each section has its own try: an exception ends only that
     * section, keeps the rows already added, and the next section still parses.
     */
    private List<Book> parseRanks(JSONObject array) {
        List<Book> books = new ArrayList<>();
        try {
            JSONArray hot = array.optJSONArray("hot");
            if (hot != null) {
                // Section titles come from string resources through the view's activity context.
                // This lookup happens on the background thread.
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_hot_rank_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = hot.length();
                // s advances with j from 1, so each score is the entry's 1-based position within
                // its section.
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = hot.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                // The closing row is built by createHeader and then switched to type 4, so it
                // carries the same title and name as the section header.
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray over = array.optJSONArray("over");
            if (over != null) {
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_over_rank_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = over.length();
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = over.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray commend = array.optJSONArray("commend");
            if (commend != null) {
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_recommend_rank_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = commend.length();
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = commend.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray collect = array.optJSONArray("collect");
            if (collect != null) {
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_hot_collect_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = collect.length();
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = collect.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray newbook = array.optJSONArray("new");
            if (newbook != null) {
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_new_rank_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = newbook.length();
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = newbook.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray vote = array.optJSONArray("vote");
            if (vote != null) {
                String title = ResourceUtils.getString(view.getActivityContext(), R.string.book_vote_rank_txt);
                Book titleBook = createHeader(title);
                books.add(titleBook);
                int length1 = vote.length();
                for (int j = 0, s = 1; j < length1; j++, s++) {
                    JSONObject object = vote.optJSONObject(j);
                    Book book = parseBook(object);
                    book.setCategoryTitle(title);
                    book.setCategoryType(3);
                    book.setScore(s);
                    books.add(book);
                }
                Book bookList = createHeader(title);
                bookList.setCategoryType(4);
                books.add(bookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return books;
    }

    /**
     * Header rows use the title as both category title and name, with type 1 and color 0. Callers
     * may change the type afterwards, as parseRanks does for closing rows.
     */
    private Book createHeader(String title) {
        Book book = new Book();
        book.setCategoryType(1);
        book.setCategoryTitle(title);
        book.setName(title);
        book.setColor(0);
        return book;
    }
}
