/*
 * Splits a plain-text book into chapters and imports book archives bundled in the app's assets.
 * loadChapters reads a file, detects its charset and cuts the text either at chapter headings
 * (parseChapters) or into 5000-character pieces (buildChapters, splitLongContent). Both fill
 * chapterContents with texts that line up by index with the chapter list. saveChapters then writes
 * the rows and texts, and loadChapters keeps the list in chaptersByBook. loadAssetCache unzips
 * each bundled archive and queues one importCachedBook task per book directory on
 * FifoTaskScheduler, with pendingByDir counting the tasks left per archive.
 */
package com.nornenix.ebook.app.config;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookCacheManager {
    /**
     * Created lazily by getInstance under a class lock that is taken only while it is still null.
     */
    private static BookCacheManager instance;
    private final String encoding;
    /**
     * Chapter texts per book id, at the same index as their chapter in the list built in the same
     * pass; parseChapters or buildChapters fills it, and loadChapters passes it to saveChapters.
     */
    private Map<String, LinkedList<String>> chapterContents;

    private CollectRepository store;
    private CollectBook collectBook;
    /**
     * Number of book directories from all archives still being imported. pendingByDir holds the
     * count per unzipped archive directory; the task that brings an archive's count to zero records
     * the archive and deletes the temporary files.
     */
    private int pendingTasks;
    private final Map<String, Integer> pendingByDir = new HashMap<>();

    /**
     * Chapter lists per book id, stored only after a parse and save succeed; loadChapters checks
     * it before anything else.
     */
    private Map<String, LinkedList<ChapterBean>> chaptersByBook;

    /**
     * The next three fields are reset at the start of each parseChapters call; this one and
     * firstChapterStart record the first heading's text and end offset.
     */
    private String firstChapterTitle;
    private int firstChapterStart;
    private boolean prefixFromTitle;

    /**
     * Marks books whose parse has started. An entry stays until clearCache removes it, or until the
     * parse fails, so later callers either wait, read chaptersByBook or parse again.
     */
    private Map<String, String> loadingBooks;


    private BookCacheManager() {
        this.encoding = "UTF-8";
        chapterContents = new HashMap<>();
        chaptersByBook = new HashMap<>();
        loadingBooks = new HashMap<>();
        this.store = new CollectRepository();
    }

    public static BookCacheManager getInstance() {
        if (instance == null) {
            synchronized (BookCacheManager.class) {
                if (instance == null) {
                    instance = new BookCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fallback when headings give fewer than two chapters. Text under 5000 characters becomes one
     * chapter, bookName_1, whose pid -1, oid 0 and nid -1 mean no neighbours. Longer text is cut
     * into pieces, e.g. 12000 characters gives _1, _2, _3 with 5000, 5000 and 2000 characters, oid
     * 0, 1, 2, pid -1, 0, 1 and nid 1, 2, -1. The texts replace whatever chapterContents held for
     * the book.
     */
    private LinkedList<ChapterBean> buildChapters(
            String content, String bookId, String bookName) {
        LinkedList<ChapterBean> chapters = new LinkedList<>();
        LinkedList<String> texts = new LinkedList<>();
        boolean isError = false;
        try {
            if (content.length() < 5000) {
                ChapterBean vo = new ChapterBean();
                vo.setNovelId(bookId);
                vo.setName(bookName + "_" + "1");
                vo.setUrl("");
                vo.setPid("-1");
                vo.setOid("0");
                vo.setNid("-1");
                vo.setHasContent(true);
                chapters.add(vo);
                texts.add(content);
            } else {
                try {
                    splitLongContent(bookId, chapters, texts, content, 0, bookName);
                    int length = chapters.size();
                    // splitLongContent gives every piece nid index+1, so the last piece is set to
                    // -1 to mark that no chapter follows.
                    if (length > 0) chapters.get(length - 1).setNid("-1");
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            isError = true;
        }
        // A list left partial by a failure still ends with nid -1.
        if (isError) {
            int length = chapters.size();
            if (length > 0) chapters.get(length - 1).setNid("-1");
        }
        chapterContents.put(bookId, texts);
        return chapters;
    }

    /**
     * Imports one unzipped book directory. info.html is parsed as JSON into a Book and its text is
     * saved as a CacheBean under the book's info URL. The book is added to the shelf if it is not
     * collected yet, and every other file except index.html is stored as chapter content. bookId
     * starts as the directory name and is replaced by the parsed book's id when info.html yields a
     * Book.
     */
    private void importCachedBook(Context context, File cacheBookDir, String type, String address, String path, File dir) {
        if (cacheBookDir != null) {
            Book book = null;
            String bookId = cacheBookDir.getName();
            File bookInfo = new File(cacheBookDir.getAbsolutePath(), "info.html");
            if (bookInfo != null && bookInfo.exists()) {
                String text = FileUtils.readFileToString(bookInfo.getAbsolutePath(), "UTF-8");
                if (!TextUtils.isEmpty(text)) {
                    try {
                        JSONObject object = new JSONObject(text);
                        book = GsonDataHelper.formBook(object);
                        if (book != null) {
                            try {
                                CacheBean cacheBean = new CacheBean();
                                cacheBean.setUrl(ServerUrls.getInfoUrl(book.getId()));
                                cacheBean.setData(text);
                                cacheBean.setTime(System.currentTimeMillis());
                                cacheBean.setLastModified(TimeFormatter.formatNow());
                                cacheBean.save();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                if (book != null) {
                    bookId = book.getId();
                    // Adding only uncollected books keeps a second import from putting the same
                    // book on the shelf twice.
                    if (store.findCollectBook(bookId) == null) {
                        store.addBook(context, book, false);
                        ParamHolder holder = new ParamHolder();
                        holder.setName("refresh_shelf_book");
                        EventBus.getDefault().post(holder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            File[] files = cacheBookDir.listFiles();
            if (files != null && files.length > 0) {
                try {
                    for (File file : files) {
                        // The file name without its extension is the chapter key, e.g. "12.html"
                        // is stored under "12".
                        if (!"info.html".equals(file.getName()) && !"index.html".equals(file.getName())) {
                            String content = FileUtils.readFileToString(file.getAbsolutePath(), "UTF-8");
                            BookChapterManager.saveChapterContent(bookId, content, stripExtension(file.getName()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BookshelfManager.getInstance().refreshBook(bookId);
            //书架
            ParamHolder holder = new ParamHolder();
            holder.setName("refresh_shelf_book");
            EventBus.getDefault().post(holder);
            // Once the last book of the archive is imported, mark it done and clean up
            try {
                // The lock is the one loadAssetCache holds when it sets the counts, so the
                // decrement and the check for zero happen together.
                synchronized (pendingByDir) {
                    pendingTasks--;
                    // The count starts at the archive's number of entries, e.g. 3, 2, 1, 0. At 0 a
                    // CacheBean with URL type+address is saved, and loadAssetCache looks for that
                    // URL to skip the archive later; then the zip and the unzip directory are
                    // deleted.
                    int left = pendingByDir.get(dir.getAbsolutePath()) - 1;
                    pendingByDir.put(dir.getAbsolutePath(), left);
                    if (left == 0) {
                        pendingByDir.remove(dir.getAbsolutePath());
                        CacheBean cacheBean = new CacheBean();
                        cacheBean.setUrl(type + address);
                        cacheBean.save();
                        new File(path).delete();
                        FileUtils.deleteFile(dir.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call takes the first 5000 characters as chapter number index, with name
     * bookName_(index+1), pid index-1, oid index and nid index+1, then recurses on the rest. There
     * is one call per piece, and the caller fixes the last nid.
     */
    private void splitLongContent(
            String bookId, LinkedList<ChapterBean> chapters,
            LinkedList<String> texts, String content, int index, String bookName) {
        try {
            int splitCount = 5000;
            if (content.length() <= splitCount) {
                splitCount = content.length();
            }
            String thisContent = content.substring(0, splitCount);
            if (!TextUtils.isEmpty(thisContent)) {
                ChapterBean vo = new ChapterBean();
                vo.setNovelId(bookId);
                vo.setName(bookName + "_" + String.valueOf(index + 1));
                vo.setUrl("");
                vo.setPid(String.valueOf(index - 1));
                vo.setOid(String.valueOf(index));
                vo.setNid(String.valueOf(index + 1));
                vo.setHasContent(true);
                chapters.add(vo);
                texts.add(thisContent);
                String nextContent = content.substring(splitCount, content.length());
                if (!TextUtils.isEmpty(nextContent)) {
                    splitLongContent(bookId, chapters, texts, nextContent, index + 1, bookName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Same 5000-character cut as splitLongContent, but it only adds suffixed titles and texts for
     * parseChapters, e.g. 12000 characters under title T gives T_1, T_2 and T_3.
     */
    private void splitLongText(
            LinkedList<String> titles, LinkedList<String> texts, String text, int index, String title) {
        try {
            int splitCount = 5000;
            if (text.length() <= splitCount) {
                splitCount = text.length();
            }
            String thisContent = text.substring(0, splitCount);
            if (!TextUtils.isEmpty(thisContent)) {
                titles.add(title + "_" + String.valueOf(index + 1));
                texts.add(thisContent);
                String nextContent = text.substring(splitCount, text.length());
                if (!TextUtils.isEmpty(nextContent)) {
                    splitLongText(titles, texts, nextContent, index + 1, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the book's chapter rows, then writes the texts of the first maxFreeChapter chapters
     * here, keyed by oid. At the first index not below that limit, the full lists go to
     * AppService.startSaveChapters and the method returns before the shelf refresh at its end. For
     * example, with "3" and 10 chapters, chapters 0 to 2 are written here. A non-numeric limit
     * throws out of the loop to the caller's catch.
     */
    private void saveChapters(String bookId,
                              LinkedList<ChapterBean> chapters,
                              LinkedList<String> texts, String maxFreeChapter) {
        try {
            DataSupport.deleteAll(ChapterBean.class, "novelId = ?", bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DataSupport.saveAll(chapters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int length = chapters.size();
        for (int i = 0; i < length; i++) {
            if (i >= Integer.parseInt(maxFreeChapter)) {
                // The remaining chapters are handed over to AppService
                AppService.startSaveChapters(bookId, chapters, texts);
                return;
            }
            try {
                ChapterBean chapterBean = chapters.get(i);
                String content = texts.get(i);
                // Removes all whitespace; a chapter with fewer than 10 other characters is stored
                // as the chapter-error tip string instead of its text.
                String compact = content.replaceAll("\\s*|\t|\r|\n", "");
                if (compact.length() < 10) {
                    content = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                }
                BookChapterManager.saveTextContent(bookId, chapterBean.getOid(), content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BookshelfManager.getInstance().refreshBook(bookId);
    }

    /**
     * Returns the cached list, waits for a parse already marked for the book, or parses the file
     * itself. It returns null when this parse fails or the awaited one ends without a list.
     * Progress events go out as "1" before reading, "2" after charset detection or when waiting
     * starts, and "3" at the end.
     */
    public synchronized LinkedList<ChapterBean> loadChapters(
            String bookId, String filePath, String title, String maxFreeChapter) {
        LinkedList<ChapterBean> chapters = null;
        if (chaptersByBook.containsKey(bookId)) {
            chapters = chaptersByBook.get(bookId);
        } else if (loadingBooks.containsKey(bookId)) {
            // Another call is already parsing this book; wait for its result
            postMessage("2");
            // Polls every 200 ms until the other call stores its list in chaptersByBook, or fails.
            while (true) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (chaptersByBook.containsKey(bookId)) {
                    postMessage("3");
                    chapters = chaptersByBook.get(bookId);
                    break;
                } else if (!loadingBooks.containsKey(bookId)) {
                    // The other call failed; the next call parses again.
                    postMessage("3");
                    break;
                }
            }
        } else {
            // The mark is set before parsing so that later callers for the same book take the
            // waiting branch.
            loadingBooks.put(bookId, bookId);
            try {
                postMessage("1");
                byte[] bytes = FileUtils.readFileBytes(new File(filePath));
                // The charset is guessed from the raw bytes, and the text is decoded with it on
                // the next lines.
                String encoding = CharsetDetector.detect(bytes);
                postMessage("2");
                String channelId = new String(bytes, encoding);
                // A byte-order mark kept by the decoder is not text of the book.
                if (channelId.startsWith("\uFEFF")) {
                    channelId = channelId.substring(1);
                }
                // A heading is 第, then Chinese numerals or ASCII digits, then 章, 节 or 回, then
                // spaces and up to 12 more characters of its line, and the line break.
                String regex = "第(零|一|两|二|三|四|五|六|七|八|九|十|百|千|[0-9])+[章节回][ \\t　]*.{0,12}[\\r\\n]?";
                chapters = parseChapters(bookId, channelId, regex);
                // Two or more heading chapters are kept; otherwise the whole text is cut into
                // pieces named after title.
                if (chapters.size() > 1) {
                    saveChapters(bookId, chapters, chapterContents.get(bookId), maxFreeChapter);
                } else {
                    chapters = buildChapters(channelId, bookId, title);
                    saveChapters(bookId, chapters, chapterContents.get(bookId), maxFreeChapter);
                }
                // Cached only after saveChapters returns; an exception before this leaves no
                // entry.
                chaptersByBook.put(bookId, chapters);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Without a cached list the mark is dropped, so the next call parses again rather than
            // waiting.
            if (!chaptersByBook.containsKey(bookId)) {
                loadingBooks.remove(bookId);
            }
            postMessage("3");
        }

        return chapters;
    }

    /**
     * Needs setCollectBook first; the book is opened once, so a later start opens no reader. The
     * cast runs after startActivity, so a non-activity context still opens the reader and the
     * exception is only printed.
     */
    public void openReader(Context context) {
        try {
            if (collectBook == null) return;
            Intent intent = new Intent(context, BookReadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("collectBook", collectBook);
            context.startActivity(intent);
            collectBook = null;
            ((AppCompatActivity) context).overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCollectBook(CollectBook collectBook) {
        this.collectBook = collectBook;
    }

    /**
     * An empty or null id clears every book; otherwise only that book's list, texts and loading
     * mark.
     */
    public synchronized void clearCache(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            chaptersByBook.clear();
            loadingBooks.clear();
            chapterContents.clear();
        } else {
            chaptersByBook.remove(bookId);
            loadingBooks.remove(bookId);
            chapterContents.remove(bookId);
        }
    }

    /**
     * A path whose asset listing is non-empty is copied as a directory, recursively; anything else
     * is opened as a file. It returns true when no exception is thrown here, so a directory
     * reports true even when a child copy failed.
     */
    public boolean copyAssets(Context context, String oldPath, String newPath) {
        boolean isCopyFile = false;
        try {
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {// 如果是目录
                File file = new File(newPath);
                file.mkdirs();// 如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {// 如果是文件
                InputStream is = context.getAssets().open(oldPath);
                new File(newPath).getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
                    fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                }
                fos.flush();// 刷新缓冲区
                is.close();
                fos.close();
            }
            isCopyFile = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCopyFile;
    }

    /**
     * Each regex match is a title, and its text runs from the match end to the next match start,
     * or to the end of the text for the last one. Text over 10000 characters is cut by
     * splitLongText into 5000-character pieces with suffixed titles. The titles are then trimmed
     * to match the texts and linked by pid, oid and nid. With no match the result is empty.
     */
    private LinkedList<ChapterBean> parseChapters(String bookId, String channelId, String regex) {
        firstChapterTitle = null;
        firstChapterStart = 0;
        prefixFromTitle = false;
        LinkedList<String> chapterTitles = new LinkedList<>();
        LinkedList<String> chapterContent = new LinkedList<>();

        LinkedList<ChapterBean> chapters = new LinkedList<>();
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(channelId);
            int endOffset = 0;
            while (matcher.find()) {
                int start = matcher.start();
                // Text before the first heading becomes a prologue chapter
                if (chapterTitles.size() == 0 && start > 0) {
                    int startIdx = 0;
                    String name = "序章";
                    if (!TextUtils.isEmpty(firstChapterTitle) && firstChapterStart > 0) {
                        startIdx = firstChapterStart;
                        name = firstChapterTitle;
                        prefixFromTitle = true;
                    }
                    String content = channelId.substring(startIdx, start);
                    if (content.length() > 10000) {
                        splitLongText(chapterTitles, chapterContent, content, 0, name);
                    } else {
                        chapterTitles.add(name);
                        chapterContent.add(content);
                    }
                }

                String name = matcher.group();
                if (TextUtils.isEmpty(firstChapterTitle)) {
                    firstChapterTitle = name;
                }
                // endOffset 0 means no heading yet, so the first title waits for its text until
                // the next match or the tail.
                if (endOffset == 0) {
                    chapterTitles.add(name);
                } else {
                    String content = channelId.substring(endOffset, start);
                    if (content.length() > 10000) {
                        // The previous title is taken off and re-added as suffixed pieces, and
                        // then the current heading is added.
                        splitLongText(chapterTitles, chapterContent, content, 0, chapterTitles.removeLast());
                        chapterTitles.add(name);
                    } else {
                        chapterTitles.add(name);
                        chapterContent.add(content);
                    }
                }
                endOffset = matcher.end();
                if (firstChapterStart == 0) {
                    firstChapterStart = endOffset;
                }
            }
            // Text after the last heading becomes the text of the last heading.
            if (endOffset != 0 && channelId.length() > endOffset) {
                String content = channelId.substring(endOffset, channelId.length());
                if (!TextUtils.isEmpty(content)) {
                    if (content.length() > 10000) {
                        splitLongText(chapterTitles, chapterContent, content, 0, chapterTitles.get(chapterTitles.size() - 1));
                    } else {
                        chapterContent.add(content);
                    }
                }
            }

            if (prefixFromTitle && chapterTitles.size() != chapterContent.size()) {
                chapterContent.remove(0);
            }
            // Surplus titles at the end are dropped, e.g. a file ending right on a heading leaves
            // that title with no text.
            if (chapterTitles.size() > chapterContent.size()) {
                int p = chapterTitles.size() - chapterContent.size();
                for (int i = 0; i < p; i++) {
                    chapterTitles.remove(chapterTitles.size() - 1);
                }
            }
            int length = chapterTitles.size();
            int pid = -1;
            // pid is the previous index (-1 for the first), oid the index, and nid the next index
            // or -1 for the last.
            for (int i = 0; i < length; i++) {
                String name = chapterTitles.get(i);
                ChapterBean vo = new ChapterBean();
                vo.setNovelId(bookId);
                vo.setName(name);
                vo.setUrl("");
                vo.setPid(String.valueOf(pid));
                vo.setOid(String.valueOf(i));
                int next = i + 1;
                if (next == length) next = -1;
                vo.setNid(String.valueOf(next));
                vo.setHasContent(true);
                chapters.add(vo);
                pid = i;
            }
            chapterContents.put(bookId, chapterContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * Posts a loading-progress event whose value is the stage string.
     */
    private void postMessage(String msg) {
        ParamHolder holder = new ParamHolder();
        holder.setValue(msg);
        holder.setName(BookConstants.EVENT_TXT_LOADING);
        EventBus.getDefault().post(holder);
    }

    /**
     * Returns the text before the last dot, e.g. "book.zip" gives "book"; with no dot, substring
     * throws and "" is returned.
     */
    private String stripExtension(String fileName) {
        String result = "";
        try {
            result = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists assets/cache and runs one scheduler task over the archives in order. Each is copied to
     * the download directory, unzipped into the unzip directory under its name without extension,
     * and has one importCachedBook task queued per top-level entry.
     */
    public void loadAssetCache(final Context context) {
        try {
            final String[] assets = context.getAssets().list("cache");
            if (assets == null || assets.length <= 0) return;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (String asset : assets) {
                        // "cache" + name is the URL importCachedBook saves when the archive's last
                        // book is done.
                        String url = "cache" + asset;
                        CacheBean cacheBean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
                        // The first archive already recorded ends the whole loop, so archives
                        // listed after it are not processed in this run.
                        if (cacheBean != null) break;
                        String path = StoragePaths.getInstance().getDownloadDir() + "/" + asset;
                        boolean copied = copyAssets(context, "cache/" + asset, path);
                        if (copied) {
                            String dest = StoragePaths.getInstance().getUnzipDir() + File.separator + stripExtension(asset);
                            File dir;
                            try {
                                boolean valid = FileUtils.extractZipFromPaths(path, dest);
                                if (valid) {
                                    dir = new File(dest);
                                    if (dir != null && dir.isDirectory()) {
                                        File[] children = dir.listFiles();
                                        // The counts are set before any import task is queued, so
                                        // every task finds its archive's entry in pendingByDir.
                                        synchronized (pendingByDir) {
                                            pendingTasks += children.length;
                                            pendingByDir.put(dir.getAbsolutePath(), children.length);
                                        }
                                        for (final File file : dir.listFiles()) {
                                            FifoTaskScheduler.getInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    importCachedBook(context, file, "cache", asset, path, dir);
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            FifoTaskScheduler.getInstance().execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
