package com.nornenix.ebook.app.bookshelf.model;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * The shelf: CollectBook rows, keyed by collectId (the book id, or for an imported file the hash
 * of its path).
 */
public class CollectRepository {

    public CollectBook findCollectBook(String collectId) {
        return DataSupport.where("collectId = ?", collectId).findFirst(CollectBook.class);
    }

    public CollectBook find(String name, String author) {
        return DataSupport.where("name = ? and author = ?", name, author).findFirst(CollectBook.class);
    }

    public List<CollectBook> findAllBooks() {
        return DataSupport.findAll(CollectBook.class);
    }

    /**
     * The books with a reading record, that is with the name of the chapter last read; a book
     * only added to the shelf has none.
     */
    public List<CollectBook> getReadBooks() {
        return DataSupport.where("readChapterName <> ''").find(CollectBook.class);
    }

    /**
     * Puts a book on the shelf at its first chapter, unless it is there already.
     */
    public void addBook(Context context, Book book, boolean notify) {
        addToShelf(context, book, book.getFirstChapterId(), "", 1, notify);
    }

    /**
     * Puts a book on the shelf with the reader's place in it, unless it is there already. With
     * notify, the shelf is told to reload ("refresh_shelf_book").
     */
    public void addToShelf(Context context, Book book, String chapterId, String chapterName, int page, boolean notify) {
        if (findCollectBook(book.getId()) == null) {
            CollectBook collectBook = new CollectBook();
            collectBook.setCollectId(book.getId());
            collectBook.setName(book.getName());
            collectBook.setReadChapterId(chapterId);
            collectBook.setReadChapterName(chapterName);
            collectBook.setReadPage(page);
            collectBook.setIcon(book.getImg());
            collectBook.setLastCapterName(book.getLastChapter() == null ? "" : book.getLastChapter());
            // The shelf sync compares this id with the server's, so it is never left null.
            collectBook.setLastCapterId(book.getLastChapterId() == null ? "" : book.getLastChapterId());
            collectBook.setFirstChapterId(book.getFirstChapterId());
            collectBook.setLastUpdateTime(TextUtils.isEmpty(book.getLastTime()) ? book.getUpdateTime() : book.getLastTime());
            collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
            collectBook.setStickTime("");
            collectBook.setNew(false);
            collectBook.setAuthor(book.getAuthor());
            collectBook.setDesc(book.getDesc());
            collectBook.setBookType(book.getCName());
            // Not yet matched with the server's shelf: the next sync refreshes it.
            collectBook.setLoginName("");
            collectBook.save();
        }
        if (notify) {
            ParamHolder<String> holder = new ParamHolder<>();
            holder.setName("refresh_shelf_book");
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Tells the shelf that a book's row was updated ("refresh_shelf_book", the book's id).
     */
    public void updateBook(Context context, String collectId) {
        ParamHolder<String> holder = new ParamHolder<>();
        holder.setName("refresh_shelf_book");
        holder.setValue(collectId);
        EventBus.getDefault().post(holder);
    }

    /**
     * Puts an imported file on the shelf unless it is there already. Returns true when importing
     * must stop because the shelf is full.
     */
    public boolean addToShelf(Context context, CollectBook collectBook) {
        if (isShelfFull(context, true)) {
            return true;
        }
        if (findCollectBook(collectBook.getCollectId()) == null) {
            collectBook.save();
        }
        return false;
    }

    /**
     * The app sets the shelf no size of its own (the server's quota only limits uploads), so the
     * shelf is never full.
     */
    public boolean isShelfFull(Context context, boolean showTip) {
        return false;
    }

    /**
     * Takes the books off the shelf; true when any was there.
     */
    public boolean removeBooks(Context context, String[] collectIds) {
        return deleteBooks(collectIds) > 0;
    }

    public int deleteBooks(String[] collectIds) {
        int deleted = 0;
        for (String collectId : collectIds) {
            deleted += DataSupport.deleteAll(CollectBook.class, "collectId = ?", collectId);
        }
        return deleted;
    }
}
