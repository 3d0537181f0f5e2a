/*
 * Runs book searches against several kinds of sources, turns each response into Book lists, and
 * hands them to a SearchCallback along with platform lists, keyword history and suggestions.
 * search picks a parser by the platform's pid and runs it on an AsyncTask; the result or a failure
 * reaches the callback from onPostExecute. Each parser appends into a results list passed in by
 * the caller and rethrows its errors as RuntimeException, so one failed request ends as
 * onSearchFailed. The regex parsers depend on extractAll, which returns the first capture group of
 * every match with HTML stripped. Starting a search cancels the one still held in searchTask.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.bookshelf.data.BookRepository;
import com.nornenix.ebook.app.bookshelf.view.SearchCallback;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.HtmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngine {
    /**
     * Receives every outcome of this class; loadPlatforms and showSuggestions call it from the
     * FIFO task thread, not the caller's thread.
     */
    private SearchCallback callback;
    private BookRepository history;
    /**
     * Latest search task, kept only so the next search can cancel it.
     */
    private AsyncTask<Void, Void, List<Book>> searchTask;

    public SearchEngine(SearchCallback callback) {
        this.callback = callback;
        this.history = new BookRepository();
    }

    /**
     * Collects group 1 of each match of patternStr, in match order, after stripping HTML; the
     * pattern needs at least one capture group, and an invalid pattern or a missing group is
     * caught, returning whatever was collected before the error.
     */
    private List<String> extractAll(String content, String patternStr) {
        List<String> results = new ArrayList<>();
        try {
            Matcher matcher = Pattern.compile(patternStr).matcher(content);
            while (matcher.find()) {
                String match = matcher.group(1);
                String cleaned = HtmlUtils.stripHtmlTags(match);
                // Empty or literal "null" text is kept as "" rather than skipped, so index i still
                // lines up with index i of other lists taken from the same content.
                if (TextUtils.isEmpty(cleaned) || "null".equals(cleaned)) {
                    cleaned = "";
                }
                results.add(cleaned);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    private void searchApi(SearchPlatform platform, List<Book> results, String keyword, int page) {
        try {
            // The platform argument is not read here; the URL comes only from keyword and page.
            JSONObject jsonObject = HttpHelper.requestJson(ServerUrls.getSearchUrl(keyword, page));
            if (jsonObject == null) {
                throw new IllegalStateException("no answer");
            }
            // A page without books gives null: an empty result, not a failure.
            List<Book> books = GsonDataHelper.formListToBook(jsonObject);
            if (books != null) {
                results.addAll(books);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing instead of returning makes doInBackground return null, so the screen gets
            // onSearchFailed rather than an empty result.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the platform's apihost with {nameorauthor} replaced by the keyword and builds one
     * Book per name match, filling the other fields from the lists extracted with the platform's
     * bn, ba, bc, bt and bi patterns.
     */
    private void parseApiResults(SearchPlatform platform, List<Book> results, String keyword, int page) {
        try {
            String content = HttpHelper.requestString(platform.getApihost().replace("{nameorauthor}", keyword));
            if (TextUtils.isEmpty(content)) {
                throw new IllegalStateException("no answer");
            }
            List<String> names = extractAll(content, platform.getBn());
            List<String> authors = extractAll(content, platform.getBa());
            List<String> images = extractAll(content, platform.getBc());
            List<String> cats = extractAll(content, platform.getBt());
            List<String> descs = extractAll(content, platform.getBi());
            // The name list sets the book count; if another list is shorter, get(i) throws inside
            // that field's own try, so only that field is left unset and the book is still added.
            int count = names.size();
            for (int i = 0; i < count; i++) {
                Book book = new Book();
                try {
                    // getReplaceReg is treated as a regex, and every match of it is removed from
                    // each field.
                    book.setName(names.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setAuthor(authors.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String img = images.get(i);
                    // A cover path not starting with "http" gets coverhost prepended; with
                    // coverhost "H" and path "/c/1.jpg" the result is "H/c/1.jpg".
                    if (!img.startsWith("http")) {
                        img = platform.getCoverhost() + img;
                    }
                    book.setImg(img.replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setCName(cats.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setDesc(descs.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every book from this parser carries the fixed category title "zs".
                book.setCategoryTitle("zs");
                results.add(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Same extraction as parseApiResults, but the URL also fills {page}, cover paths are used as
     * extracted without coverhost, and no category title is set.
     */
    private void parseApiPages(SearchPlatform platform, List<Book> results, String keyword, int page) {
        try {
            String content = HttpHelper.requestString(platform.getApihost().replace("{nameorauthor}", keyword).replace("{page}", String.valueOf(page)));
            if (TextUtils.isEmpty(content)) {
                throw new IllegalStateException("no answer");
            }
            List<String> names = extractAll(content, platform.getBn());
            List<String> authors = extractAll(content, platform.getBa());
            List<String> images = extractAll(content, platform.getBc());
            List<String> cats = extractAll(content, platform.getBt());
            List<String> descs = extractAll(content, platform.getBi());
            int count = names.size();
            for (int i = 0; i < count; i++) {
                Book book = new Book();
                try {
                    book.setName(names.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setAuthor(authors.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setImg(images.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setCName(cats.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    book.setDesc(descs.get(i).replaceAll(platform.getReplaceReg(), ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                results.add(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void parseHtmlResults(SearchPlatform platform, List<Book> results, String keyword, int page) {
        try {
            // With no host configured the method returns with results untouched, which search
            // reports as an empty, successful search.
            String bdhost = AppSettings.getInstance().getSearchHost();
            if (TextUtils.isEmpty(bdhost)) {
                return;
            }
            String html = HttpHelper.requestString(ServerUrls.getBaiduSearchUrl(keyword, String.valueOf(page), bdhost));
            if (TextUtils.isEmpty(html)) {
                throw new IllegalStateException("no answer");
            }
            // The lazy group captures one result block, ending at two closing divs separated only
            // by optional whitespace.
            Matcher matcher = Pattern.compile("<div class=\"result-item result-game-item\">((\\w|\\W)*?)</div>(\\s*|\t|\n)</div>").matcher(html);
            // Ids already turned into books on this page; a link repeating one is skipped.
            Map<String, String> seen = new HashMap<>();
            while (true) {
                String item;
                try {
                    // Running out of blocks ends the method normally, and the books added so far
                    // are kept.
                    if (!matcher.find()) {
                        return;
                    }
                    item = matcher.group(1);
                    List<String> links = extractAll(item, "<a cpos=\"title\" href=\"(.+?)\"");
                    List<String> names = extractAll(item, "<a cpos=\"title\" href=\".+?\" title=\"(.+?)\"");
                    List<String> images = extractAll(item, "<img src=\"(.+?)\"");
                    List<String> authors = extractAll(item, "</span>\\s*<span>\\s*(.+?)\\s*</span>");
                    List<String> kinds = extractAll(item, "</span>\\s*<span class=\"result-game-item-info-tag-title\">(.+?)</span>");
                    List<String> lastChapters = extractAll(item, "<a cpos=\"newchapter\" href=.+?>(.+?)</a>");
                    List<String> lastTimes = extractAll(item, "</span>\\s*<span class=\"result-game-item-info-tag-title\">(.+?)</span>");
                    List<String> shortIntros = extractAll(item, "<p class=\"result-game-item-desc\">((\\w|\\W)*?)</p>");
                    try {
                        int linkCount = links.size();
                        for (int i = 0; i < linkCount; i++) {
                            String rawId = links.get(i);
                            // The id is the digits of the last "/digits" run in the link; for
                            // "/book/12/345.html" the loop sees "/12", then "/345", leaving bid
                            // "345".
                            Matcher idMatcher = Pattern.compile("/\\d+").matcher(rawId);
                            String bid = "";
                            while (idMatcher.find()) {
                                bid = idMatcher.group().replace("/", "");
                            }
                            // Links without any "/digits" part give an empty id and produce no
                            // book.
                            if (!TextUtils.isEmpty(bid) && !seen.containsKey(bid)) {
                                Book book = new Book();
                                book.setId(bid);
                                try {
                                    book.setName(names.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setName("");
                                }
                                try {
                                    book.setImg(images.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setImg("");
                                }
                                try {
                                    book.setAuthor(authors.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setAuthor("");
                                }
                                // Category and update time share one pattern; with more matches than links they alternate
                                if (kinds.size() <= links.size()) {
                                    try {
                                        book.setCName(kinds.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        book.setCName("");
                                    }
                                    try {
                                        book.setLastTime(lastTimes.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        book.setLastTime("");
                                    }
                                } else {
                                    try {
                                        // With paired matches, book i reads its category at even
                                        // index 2i and its time at odd index 2i+1; book 1 uses
                                        // kinds[2] and lastTimes[3].
                                        book.setCName(kinds.get(i * 2));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        book.setCName("");
                                    }
                                    try {
                                        book.setLastTime(lastTimes.get(i * 2 + 1));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        book.setLastTime("");
                                    }
                                }
                                try {
                                    book.setLastChapter(lastChapters.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setLastChapter("");
                                }
                                try {
                                    book.setDesc(shortIntros.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    book.setDesc("");
                                }
                                results.add(book);
                                seen.put(book.getId(), "");
                            }
                        }
                    } catch (Exception e) {
                        // An error while building one block's books is logged and the loop moves
                        // on to the next block.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // An error while matching or extracting ends the scan, but books already added
                    // stay in results.
                    e.printStackTrace();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports two built-in platforms, pids BD and BZ, at once, then fetches the server's list on
     * the FIFO task thread and reports it again, so the callback can be called twice.
     */
    public void loadPlatforms() {
        List<SearchPlatform> platforms = new ArrayList<>();
        platforms.add(new SearchPlatform("\u767e\u5ea6", "BD", 1, true));
        platforms.add(new SearchPlatform("\u7ad9\u5185", "BZ", 2, true));
        callback.onPlatformsLoaded(platforms);
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = HttpHelper.requestJson(ServerUrls.getSearchEngineUrl(), true, true);
                    if (jsonObject != null) {
                        List<SearchPlatform> result = GsonDataHelper.formListToSearchPlatform(jsonObject);
                        if (result != null) {
                            JSONArray array = jsonObject.optJSONArray("data");
                            for (int i = 0; i < result.size(); i++) {
                                // Each decoded platform takes its pid from the "id" of the data
                                // element at the same index, so the decoded list must follow the
                                // array's order.
                                result.get(i).setPid(array.optJSONObject(i).optString("id"));
                            }
                            callback.onPlatformsLoaded(result);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing data array, is only logged, leaving the
                    // built-in list as the last one reported.
                    e.printStackTrace();
                }
            }
        });
    }

    public void addHistory(String keyword) {
        history.saveKeyword(keyword);
    }

    /**
     * Chooses a parser by pid, case-insensitively, and reports through the callback; a null
     * platform and any unmatched pid, BD included, use the HTML scraper.
     */
    public void search(final String keyword, final int page, final SearchPlatform platform) {
        AppSettings.getInstance().onSearchStarted();
        if (searchTask != null) {
            // AsyncTask does not call onPostExecute for a cancelled task, so only the newest
            // search reaches the callback.
            searchTask.cancel(true);
        }
        searchTask = new AsyncTask<Void, Void, List<Book>>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible to the main thread.
            private boolean hasMore;

            @Override
            protected List<Book> doInBackground(Void... params) {
                boolean found = true;
                List<Book> results = new ArrayList<>();
                try {
                    if (platform == null) {
                        SearchEngine.this.parseHtmlResults(platform, results, keyword, page);
                        if (results.size() <= 0) {
                            found = false;
                        }
                        hasMore = found;
                    } else if ("BZ".equalsIgnoreCase(platform.getPid())) {
                        // The API gets page + 1; more than ten books is taken as a sign of another
                        // page, so exactly ten gives hasMore false.
                        SearchEngine.this.searchApi(platform, results, keyword, page + 1);
                        hasMore = results.size() > 10;
                    } else if ("YS".equalsIgnoreCase(platform.getPid())) {
                        // Another page is assumed whenever this page returned at least one book.
                        SearchEngine.this.parseApiPages(platform, results, keyword, page + 1);
                        if (results.size() <= 0) {
                            found = false;
                        }
                        hasMore = found;
                    } else if ("ZS".equalsIgnoreCase(platform.getPid())) {
                        SearchEngine.this.parseApiResults(platform, results, keyword, page);
                        // This parser ignores the page, so paging is always off.
                        hasMore = false;
                    } else {
                        SearchEngine.this.parseHtmlResults(platform, results, keyword, page);
                        if (results.size() <= 0) {
                            found = false;
                        }
                        hasMore = found;
                    }
                } catch (Exception e) {
                    // Any parser failure becomes a null result, which onPostExecute turns into
                    // onSearchFailed.
                    e.printStackTrace();
                    return null;
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<Book> results) {
                super.onPostExecute(results);
                // Null means failure; an empty list is still a successful search, passed on with
                // hasMore false.
                if (results != null) {
                    callback.onSearchResult(keyword, results, hasMore);
                } else {
                    callback.onSearchFailed();
                }
            }
        };
        // The thread pool executor lets the search run alongside other AsyncTasks instead of
        // waiting on the default serial queue.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void showHistory() {
        // Runs on the caller's thread, unlike showSuggestions.
        callback.onHistoryLoaded(history.getHistory());
    }

    /** Fetches the hot keywords on the task thread; the callback is called from there. */
    public void showSuggestions() {
        FifoTaskScheduler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                callback.onSuggestionsLoaded(history.getSuggestions());
            }
        });
    }

    public void clearHistory() {
        history.clearHistory();
    }
}
