/*
 * Keeps the locally stored collected books (LitePal CollectBook rows) in step with the server's
 * bookshelf and drives a BookshelfView through that work. syncShelf runs on a background
 * AsyncTask. When a user is logged in, fetchShelfBooks merges the server list into local rows.
 * Without a progress dialog, refreshCollectBooks also re-fetches each local book's info. All rows
 * are then read back and shown. uploadReadBooks checks a server quota and then pushes each read
 * book's position one by one, and downloadAllChapters, after the user confirms, saves the server's
 * reading records through BookshelfManager. The syncing flag and the MemoryCache enabled flag are
 * the state shared between calls; the remaining methods hand off directly to CollectRepository.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.bookshelf.view.BookshelfView;
import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookshelfSyncPresenter {

    /**
     * Created once in the constructor and used by every public method; the null check in
     * refreshCollectBooks never fails here because nothing resets it.
     */
    private CollectRepository repository;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the sync task, so a second syncShelf
     * call while one is running returns without starting another.
     */
    private boolean syncing;
    /**
     * Receives progress, messages and the book list; its getContext() also supplies the Context
     * for repository calls, string lookups and dialogs.
     */
    private BookshelfView view;

    /**
     * Holds the most recent sync task; each syncShelf call that passes the syncing guard replaces
     * it.
     */
    private AsyncTask<Void, Void, List<CollectBook>> syncTask;

    private AsyncTask<Void, Void, Void> uploadTask;

    private AsyncTask<Void, Void, Void> downloadTask;

    public BookshelfSyncPresenter(BookshelfView view) {
        this.view = view;
        repository = new CollectRepository();
    }

    /**
     * 获取书架列表中的同步的书籍
     */
    private void fetchShelfBooks(boolean enableProgress) {
        // Every failure, including network or JSON parsing, is caught at the bottom and only
        // printed, so a failed fetch leaves local rows untouched and syncShelf still goes on to
        // list books.
        try {
            Map<String, String> param = new HashMap<>();
            // While MemoryCache is enabled the request adds cache=no; syncShelf disables it after
            // each sync, so only the first sync after it is enabled sends this parameter.
            if (MemoryCache.getInstance().isEnabled())
                param.put("cache", "no");

            JSONObject json = HttpHelper.requestJson(ServerUrls.getBookshelfPageUrl(), param);

            JSONArray jsonArr = json.optJSONArray("data");
            // A response without a data array ends the merge quietly; no local row is changed.
            if (jsonArr == null) {
                return;
            }
            List<Book> listBook = GsonDataHelper.formClassListToBook(jsonArr);
            if (listBook != null && listBook.size() > 0) {

                // The first non-empty server list flips this preference and posts a
                // CHECK_SHELF_BOOK_EMPTY_KEY event; later non-empty lists find the flag already
                // true and post nothing.
                boolean isAdd = PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false);
                if (!isAdd) {
                    PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
                    ParamHolder<String> paramHolder = new ParamHolder<>();
                    paramHolder.setName("CHECK_SHELF_BOOK_EMPTY_KEY");
                    EventBus.getDefault().post(paramHolder);
                }
            } else {
                // An empty or unparsable list also returns early, so local rows are never removed
                // here.
                return;
            }
            // With progress shown, existing rows only get the current login name and new books are
            // built in memory and stored in one saveAll call; without progress, existing rows are
            // also refreshed with server data and missing ones go through repository.addBook.
            if (enableProgress) {
                List<CollectBook> books = new ArrayList<>();
                for (Book book : listBook) {
                    CollectBook collectBook = DataSupport.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
                    if (collectBook != null) { // 已收藏，只更新登录名
                        ContentValues values = new ContentValues();
                        values.put("loginName", UserManager.getInstance().getUserName());
                        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                        continue;
                    }
                    // A new row starts at the book's first chapter on page 1, with the new-chapter
                    // flag off and no stick time.
                    collectBook = new CollectBook();
                    collectBook.setCollectId(String.valueOf(book.getId()));
                    collectBook.setName(book.getName());
                    collectBook.setReadChapterId(book.getFirstChapterId());
                    collectBook.setReadChapterName("");
                    collectBook.setReadPage(1);
                    collectBook.setIcon(book.getImg());
                    collectBook.setLastCapterName(book.getLastChapter());
                    collectBook.setLastCapterId(book.getLastChapterId());
                    collectBook.setFirstChapterId(book.getFirstChapterId());
                    String lastTimeTemp = book.getLastTime();
                    // Uses the server's last time and falls back to the update time when it is
                    // null or empty, e.g. lastTime "" and updateTime "X" stores "X".
                    if (TextUtils.isEmpty(lastTimeTemp)) {
                        lastTimeTemp = book.getUpdateTime();
                    }
                    collectBook.setLastUpdateTime(lastTimeTemp);
                    collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
                    collectBook.setNew(false);
                    collectBook.setAuthor(book.getAuthor());
                    collectBook.setStickTime("");
                    collectBook.setDesc(book.getDesc());
                    collectBook.setBookType(book.getCName());
                    collectBook.setLoginName(UserManager.getInstance().getUserName());
                    books.add(collectBook);
                }
                DataSupport.saveAll(books);
            } else {
                for (Book book : listBook) {
                    CollectBook collectBook = null;
                    // syncShelf calls this only when logged in, but if the user logs out mid-loop
                    // the whole method returns and the books left in the list are skipped.
                    if (UserManager.getInstance().isLoggedIn()) {
                        collectBook = DataSupport.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
                    } else {
                        return;
                    }
                    if (collectBook == null) {
                        // The false argument differs from addBookToShelf, which passes true for a
                        // book the user adds by hand.
                        repository.addBook(view.getContext(), book, false);
                    } else {
                        ContentValues values = new ContentValues();

                        values.put("name", book.getName());
                        values.put("icon", book.getImg());
                        values.put("loginName", UserManager.getInstance().getUserName());
                        // 单本更新失败时继续处理下一本
                        try {
                            // Chapter fields and isNew are written only when the server's last
                            // chapter id differs from the stored one, so re-syncing an unchanged
                            // book keeps its isNew state and only refreshes name, icon and login
                            // name.
                            if (!collectBook.getLastCapterId().equals(book.getLastChapterId())) {
                                values.put("lastCapterId", book.getLastChapterId());
                                values.put("lastCapterName", book.getLastChapter());
                                values.put("isNew", true);
                                String lastTime = book.getLastTime();
                                if (TextUtils.isEmpty(lastTime)) {
                                    lastTime = book.getUpdateTime();
                                }
                                values.put("lastUpdateTime", lastTime);
                            }
                            // Placed inside the per-book try, so an exception from one book, for
                            // example a null stored chapter id in the comparison above, skips only
                            // that book's update.
                            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新获取本地列表中的同步的书籍
     */
    private void refreshCollectBooks() {
        // Selects local rows whose loginName equals the empty-string argument; each one that gets
        // a server response is updated below with the current user's name.
        List<CollectBook> books = DataSupport.where("loginName = ?", "").find(CollectBook.class);
        if (books != null && books.size() != 0) {
            for (CollectBook collectBook : books) {
                // Rows with fileType 1 are skipped entirely: no info request is made and
                // repository.updateBook is not called for them.
                if (collectBook.getFileType() == 1) {
                    continue;
                }
                try {
                    // One info request per book, made one after another on the background thread,
                    // so the time this takes grows with the number of selected rows.
                    JSONObject jsonObject = HttpHelper.requestJson(ServerUrls.getInfoUrl(collectBook.getCollectId()), true, false, true);
                    if (jsonObject != null) {
                        Book book = GsonDataHelper.formBook(jsonObject);
                        ContentValues values = new ContentValues();
                        values.put("name", book.getName());
                        values.put("icon", book.getImg());
                        values.put("loginName", UserManager.getInstance().getUserName());
                        // Same rule as in fetchShelfBooks: chapter fields and isNew change only
                        // when the last chapter id differs from the stored one.
                        if (!collectBook.getLastCapterId().equals(book.getLastChapterId())) {
                            values.put("lastCapterId", book.getLastChapterId());
                            values.put("lastCapterName", book.getLastChapter());
                            values.put("isNew", true);
                            String lastTime = book.getLastTime();
                            if (TextUtils.isEmpty(lastTime)) {
                                lastTime = book.getUpdateTime();
                            }
                            values.put("lastUpdateTime", lastTime);
                        }
                        // Updates by the id from the server response rather than the local
                        // collectId, so the update only reaches the row when the two match.
                        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when the info request failed or returned null, so
                // repository.updateBook is called for every row that was not skipped.
                if (repository != null) {
                    if (view != null)
                        repository.updateBook(view.getContext(), collectBook.getCollectId());
                }
            }
        }
    }

    /**
     * Reads straight from the repository on the calling thread, with no server request.
     */
    public List<CollectBook> getCollectBooks() {
        List<CollectBook> books = repository.findAllBooks();
        return books;
    }

    public void addBookToShelf(Book book) {
        repository.addBook(view.getContext(), book, true);
    }

    /**
     * When enableProgress is true the sync only merges the server list and adds new rows; when
     * false it also refreshes existing rows and re-fetches each selected local book.
     */
    public void syncShelf(final boolean enableProgress) {
        if (syncing) {
            return;
        }
        syncTask = new AsyncTask<Void, Void, List<CollectBook>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                syncing = true;
                if (enableProgress) {
                    // The progress dialog is shown only for the progress mode, and onPostExecute
                    // hides it under the same condition.
                    view.showProgress(ResourceUtils.getString(view.getContext(), R.string.main_bookshelf_sysc_book));
                }
            }

            @Override
            protected List<CollectBook> doInBackground(Void... voids) {
                if (UserManager.getInstance().isLoggedIn()) {
                    fetchShelfBooks(enableProgress);
                }
                if (!enableProgress) {
                    refreshCollectBooks();
                }
                // The list is read after both merge steps, so showBooks receives the merged state
                // even when the server calls failed.
                List<CollectBook> books = repository.findAllBooks();
                return books;
            }

            @Override
            protected void onPostExecute(List<CollectBook> books) {
                super.onPostExecute(books);
                view.showBooks(books);
                // Turning the memory cache off here means later fetchShelfBooks calls stop sending
                // cache=no until something enables it again.
                MemoryCache.getInstance().setEnabled(false);
                if (enableProgress) {
                    view.hideProgress();
                }
                // Cleared last, after the view is updated, so another sync can start.
                syncing = false;
            }
        };
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean removeBooks(String[] bookId) {
        return repository.removeBooks(view.getContext(), bookId);
    }

    /**
     * Sync is enabled only when BookshelfManager's count is below 2, e.g. 0 or 1 enables it and 2
     * disables it.
     */
    public void refreshSyncEnabled() {
        int count = BookshelfManager.getInstance().getCount();
        view.setSyncEnabled(count < 2);
    }

    public void deleteBooks(final String[] bookId) {
        repository.deleteBooks(bookId);
    }

    public void showCollectBooks() {
        List<CollectBook> books = repository.findAllBooks();
        view.showBooks(books);
    }

    /**
     * The empty check runs on the calling thread before any task starts; if it throws, the
     * exception is printed and the upload goes ahead anyway.
     */
    public void uploadReadBooks() {
        try {
            List<CollectBook> list = repository.getReadBooks();
            if (list == null || list.size() == 0) {
                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_no_read_book));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                view.showProgress(ResourceUtils.getString(view.getContext(), R.string.progress_dialog_holdon));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                int successCount = 0;
                try {
                    // 判断是否达到上限
                    Map<String, String> mapUpgrade = new HashMap<>();
                    mapUpgrade.put("action", "bookcaselimit");
                    // First asks the server whether uploading is allowed; a null response ends the
                    // task without a message, and the progress dialog is still hidden by
                    // onPostExecute.
                    JSONObject jsonObject = HttpHelper.requestJson(ServerUrls.getBookActionUrl3(), mapUpgrade);
                    if (jsonObject == null) {
                        return null;
                    }
                    // A status other than 1 is treated as not logged in and only shows the login
                    // prompt.
                    if (jsonObject.optInt("status") == 1) {

                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        boolean isclose = jsonData.optBoolean("isclose");
                        boolean canupload = jsonData.optBoolean("canupload");

                        // A closed flag wins over canupload: the failure message is shown and no
                        // book is sent.
                        if (isclose) {
                            view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_failed));
                            return null;
                        }

                        if (canupload) {
                            // The read-book list is fetched again here, so it may differ from the
                            // one checked before the task started.
                            List<CollectBook> list = repository.getReadBooks();

                            int total = list.size();
                            int pos = 0;
                            int skipped = 0;
                            Iterator<CollectBook> it = list.iterator();
                            while (it.hasNext()) {
                                final CollectBook collectBook = it.next();
                                // pos counts every book, skipped or not, so progress reads for
                                // example "3 / 5" after the third book whatever happened to it.
                                pos++;
                                if (collectBook.getFileType() == 1) {
                                    skipped++;
                                    view.updateProgress(pos + " / " + total);
                                    continue;
                                }
                                Map<String, String> map = new HashMap<>();
                                map.put("action", "addbookmark");
                                map.put("bookid", collectBook.getCollectId());
                                map.put("chapterid", collectBook.getReadChapterId());
                                map.put("chaptername", collectBook.getReadChapterName());
                                try {
                                    JSONObject jsonObjectInfo = HttpHelper.requestJson(ServerUrls.getBookActionUrl3(), map);

                                    // A book counts as uploaded only when the reply has a non-zero
                                    // status and data.result is 1; errors for one book are printed
                                    // and the loop continues.
                                    if (jsonObjectInfo != null && jsonObjectInfo.optInt("status") != 0) {
                                        JSONObject jsonObjectData = jsonObjectInfo.optJSONObject("data");
                                        int result = jsonObjectData.optInt("result");
                                        if (result == 1) {
                                            successCount++;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                view.updateProgress(pos + " / " + total);
                            }
                            final String info;
                            // Skipped fileType 1 books count in total but never in successCount,
                            // so they are added back before comparing.
                            if (total == successCount + skipped) {
                                info = ResourceUtils.getString(view.getContext(), R.string.upload_progress_success);
                            } else {
                                info = ResourceUtils.getString(view.getContext(), R.string.upload_progress_finish_error_count);
                            }
                            try {
                                ((AppCompatActivity) view.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            DialogTips dialogTips = new DialogTips(view.getContext());
                                            dialogTips.setMessage(info);
                                            dialogTips.setConfirmListener(null);
                                            dialogTips.setCanceledOnTouchOutside(false);
                                            dialogTips.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // When uploading is not allowed the quota decides the message: with
                            // caselimit 10, alreadyuse 10 gives the maximum-reached text and
                            // alreadyuse 7 gives the wait text.
                            int caseLimit = jsonData.optInt("caselimit");
                            int alreadyUse = jsonData.optInt("alreadyuse");

                            if (alreadyUse >= caseLimit) {
                                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_max));
                            } else {
                                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_wait));
                            }
                        }
                    } else {
                        view.showMessage(ResourceUtils.getString(view.getContext(), R.string.app_please_login_txt));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                view.hideProgress();
            }
        };
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Nothing is downloaded until the user confirms the dialog; the cancel button has no listener,
     * and outside touches do not dismiss it.
     */
    public void downloadAllChapters() {
        DialogTips dialogTips = new DialogTips(view.getContext());
        dialogTips.setMessage(ResourceUtils.getString(view.getContext(), R.string.download_progress_tips_txt));
        dialogTips.setCancelListener(null);
        dialogTips.setConfirmListener(new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                downloadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        view.showProgress(ResourceUtils.getString(view.getContext(), R.string.progress_dialog_holdon));
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Map<String, String> map = new HashMap<>();
                        // Always asks for uncached data, regardless of the MemoryCache flag.
                        map.put("cache", "no");
                        JSONObject json = HttpHelper.requestJson(ServerUrls.getBookshelfUrl(), map);
                        if (json == null) {
                            return null;
                        }
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONArray jsonArr = json.optJSONArray("data");
                            if (jsonArr != null) {
                                int total = jsonArr.length();
                                for (int i = 0; i < total; i++) {
                                    try {
                                        JSONObject jsonObj = jsonArr.optJSONObject(i);
                                        if (jsonObj != null) {
                                            // Each entry supplies Id, ChapterId and ChapterName;
                                            // optString gives an empty string for missing keys, so
                                            // an entry without ChapterId is still saved.
                                            String bookId = jsonObj.optString("Id");
                                            String chapterId = jsonObj.optString("ChapterId");
                                            String chapterName = jsonObj.optString("ChapterName");
                                            // Entries whose ChapterId is "0" are passed over but
                                            // still counted in the progress text.
                                            if (!"0".equals(chapterId)) {
                                                // The record is saved with page 1, and the chapter
                                                // id is passed again as the final argument.
                                                BookshelfManager.getInstance().saveReadRecord(bookId, chapterId, chapterName, 1, chapterId);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Progress is shown one-based, e.g. the first of 3 entries
                                    // reads "1 / 3".
                                    view.updateProgress((i + 1) + " / " + total);
                                }
                            }
                            // The success message is shown whenever status is 1, even if the data
                            // array was missing or some entries failed.
                            view.showMessage(ResourceUtils.getString(view.getContext(), R.string.download_progress_success_txt));
                        } else {
                            String info = json.optString("info");
                            // A non-1 status shows the server's info text only when it is
                            // non-empty; otherwise the task ends silently.
                            if (!TextUtils.isEmpty(info)) {
                                view.showMessage(info);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        view.hideProgress();
                        // After hiding the progress dialog, a refresh_shelf_book event is posted
                        // whatever the outcome, including a null response.
                        ParamHolder<Void> paramHolder = new ParamHolder<>();
                        paramHolder.setName("refresh_shelf_book");
                        EventBus.getDefault().post(paramHolder);
                    }
                };
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialogTips.setCanceledOnTouchOutside(false);
        dialogTips.show();
    }

}
