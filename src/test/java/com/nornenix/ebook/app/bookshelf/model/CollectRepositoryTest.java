/*
 * Checks the shelf repository's round trip for one book. Adding the same book twice keeps one
 * entry, which starts at the book's first chapter and page 1. Lookup by id and lookup by name plus
 * author both find it. Removal returns true once and false when nothing is left.
 */
package com.nornenix.ebook.app.bookshelf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectRepositoryTest {

    @Test
    public void bookIsSavedFoundAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        CollectRepository shelf = new CollectRepository();
        Book book = new Book();
        book.setId("42");
        // The apostrophe and non-ASCII characters in the name check that the name lookup still
        // matches such text.
        book.setName("O'Brien 的书");
        book.setAuthor("某人");
        book.setFirstChapterId("7");
        shelf.addBook(context, book, false);
        // The second add must not make a second entry, as the size check below confirms.
        shelf.addBook(context, book, false);

        CollectBook saved = shelf.findCollectBook("42");
        assertEquals("7", saved.getReadChapterId());
        assertEquals(1, saved.getReadPage());
        // a book with no latest chapter (a scraped search result) shows none on the shelf
        assertEquals("", saved.getLastCapterName());
        assertEquals("42", shelf.find("O'Brien 的书", "某人").getCollectId());
        assertEquals(1, shelf.findAllBooks().size());

        assertTrue(shelf.removeBooks(context, new String[]{"42"}));
        assertNull(shelf.findCollectBook("42"));
        assertFalse(shelf.removeBooks(context, new String[]{"42"}));
    }
}
