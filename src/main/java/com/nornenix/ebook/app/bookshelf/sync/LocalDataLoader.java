package com.nornenix.ebook.app.bookshelf.sync;

import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.BookRepository;
import com.nornenix.ebook.app.bookshelf.view.ShelfView;

import java.util.List;

public class LocalDataLoader {
    private BookRepository repository;
    private ShelfView view;

    public LocalDataLoader(ShelfView view) {
        this.repository = new BookRepository();
        this.view = view;
    }

    /**
     * Only updates the repository; call loadLocalList afterwards to push the books to the view.
     */
    public void refresh() {
        repository.refreshShelfBooks();
    }

    public void loadLocalList() {
        List<CollectBook> results = repository.getShelfBooks();
        // A null result leaves the view unchanged.
        if (results != null) {
            view.showBooks(results);
        }
    }
}
