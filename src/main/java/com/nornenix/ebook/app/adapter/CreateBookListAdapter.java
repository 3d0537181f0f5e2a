/*
 * Binds books into rows used while building a book list. Each row shows a cover, name, author, and
 * the latest chapter or the category name, plus an EditText for a note about that book. Typed text
 * is stored in inputCache under the book's id by an InputWatcher attached to the EditText. When a
 * recycled row is rebound to another book, its text is therefore restored from the cache instead
 * of carrying over. setSearchKeyword controls a flag image on rows whose image string matches the
 * keyword.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.Map;

public class CreateBookListAdapter extends BaseRecyclerAdapter<Book> {

    /**
     * Maps a book id to the text typed for it, and outlives row recycling. putInput, getInput and
     * removeInput read and change it from outside.
     */
    private Map<String, String> inputCache;
    private String searchKeyword;

    private String authorLabel;
    private String latestLabel;

    public CreateBookListAdapter(Context context) {
        super(context);
        inputCache = new HashMap<>();
        authorLabel = ResourceUtils.getString(context, R.string.author_txt);
        latestLabel = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_create_booklist_view;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, Book item) {
        ImageView flagView =   holder.getImageView(R.id.item_cover_image);
        // The match is a two-way substring test against the book's image string, not its name.
        // With an empty keyword the flag's visibility is left as the previous bind set it.
        if(!TextUtils.isEmpty(searchKeyword)) {
            boolean isContain = searchKeyword.contains(item.getImg()) || item.getImg().contains(searchKeyword);
            flagView.setVisibility(isContain ? View.VISIBLE : View.GONE);
        }

        try {
            BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
            BookImageLoader.displayImage(item.getImg(), imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            holder.setText(R.id.item_simple_book_name_txt, item.getName());
            holder.setText(R.id.item_simple_book_type_txt, authorLabel + item.getAuthor());
            // The latest chapter is preferred, and the category name is shown when the chapter is
            // empty.
            if (!TextUtils.isEmpty(item.getLastChapter())) {
                holder.setText(R.id.item_simple_book_simple_info_txt, latestLabel + item.getLastChapter());
            } else {
                holder.setText(R.id.item_simple_book_simple_info_txt, item.getCName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView deleteView = (ImageView) holder.getView(R.id.item_create_cancel_input_image);
        EditText inputView = (EditText) holder.getView(R.id.item_create_element_intro_txt);
        // A recycled row keeps one watcher, for the book it shows now; rows with no cached entry
        // start with an empty string.
        if (inputView.getTag() instanceof InputWatcher) {
            // Without this removal the previous book's watcher would stay attached and store this
            // book's text under the old id.
            inputView.removeTextChangedListener((InputWatcher) inputView.getTag());
        }
        InputWatcher watcher = new InputWatcher(item.getId(), deleteView);
        inputView.setTag(watcher);
        inputView.addTextChangedListener(watcher);
        // setText fires the new watcher, which writes the same value back to the cache and sets
        // the clear icon for the restored text.
        inputView.setText(getInput(item.getId()));
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public void putInput(String id, String value) {
        inputCache.put(id, value);
    }

    public String getInput(String id) {
        // Unknown ids give "", so a new row starts empty rather than null.
        return inputCache.containsKey(id) ? inputCache.get(id) : "";
    }

    public void removeInput(String id) {
        inputCache.remove(id);
    }

    /**
     * Tied to one book id and one row's clear icon, and replaced whenever that row is rebound.
     */
    private class InputWatcher implements TextWatcher {
        private ImageView clearIcon;
        private String bookId;

        public InputWatcher(String bookId, ImageView clearIcon) {
            this.bookId = bookId;
            this.clearIcon = clearIcon;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change overwrites the cache entry, and the clear icon is visible only while the
            // text is non-empty.
            putInput(bookId, s.toString());
            clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
