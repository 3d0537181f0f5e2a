/*
 * Shows the reading footprints from BookRepository on a ShelfView and clears them. Both calls run
 * on the calling thread.
 */
package com.nornenix.ebook.app.bookshelf.sync;

import com.nornenix.ebook.app.bean.Footprint;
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
     * Deletes the footprints; the view empties its own list.
     */
    public void clearFootprints() {
        repository.clearFootprints();
    }

    /**
     * A null result from the repository shows nothing; an empty list is still passed to the view.
     */
    public void loadLocalList() {
        List<Footprint> results = repository.getFootprints();
        if (results != null) {
            view.showFootprints(results);
        }
    }
}
