/*
 * Lets the user build a book list: type a title and intro, gather books through the search and
 * shelf pickers, write a note per book and pick a cover. Book rows live in the adapter, and each
 * book's note is kept there under the book's id. booksJson merges the rows and notes into one JSON
 * array, which saveDraft stores in a local CreateBookList row and publish posts to the server. A
 * draft id passed in the intent is loaded into the same fields and adapter before the user edits
 * it.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CreateBookListAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.net.utils.GsonUtil;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Writes a book list: title, intro, books picked from search (its select mode) or from the shelf,
 * an intro per book, the tapped book's cover as the list's cover. Saved as a draft
 * (CreateBookList; extra "bookListId" reopens one) or published; either ends with RESULT_OK.
 */
public class CreateBookListActivity extends BaseActivity {
    /**
     * Request codes for the two pickers; onActivityResult accepts a book list from either one.
     */
    private static final int REQUEST_SEARCH = 1, REQUEST_SHELF = 2;
    private EditText titleEt, introEt;
    private CreateBookListAdapter adapter;
    /**
     * Null until a draft is loaded. saveDraft creates it when it is null, and publish deletes it
     * once the server accepts the list.
     */
    private CreateBookList draft;
    /**
     * Image of the chosen cover; sent to the server and stored in the draft as it stands, even if
     * still null.
     */
    private String cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_booklist);
        initTopBarOnlyTitle(R.id.create_booklist_actionbar, R.string.create_element_title_txt);
        titleEt = findViewById(R.id.create_booklist_title_et);
        introEt = findViewById(R.id.create_booklist_intro_et);
        for (int id : new int[]{R.id.create_booklist_search_bt, R.id.create_booklist_shelf_bt, R.id.create_booklist_save_bt, R.id.create_booklist_publish_bt}) {
            findViewById(id).setOnClickListener(clickListener);
        }
        RecyclerView list = findViewById(R.id.create_booklist_recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CreateBookListAdapter(this);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row makes that book's image the list cover.
                setCover(adapter.getItem(position).getImg());
            }
        });
        adapter.setOnChildClickListener(R.id.item_create_cancel_input_image, new BaseRecyclerAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View parent, View child, Integer position) {
                // Clears a book's note by storing an empty string under its id, then redraws only
                // that row.
                adapter.putInput(adapter.getItem(position).getId(), "");
                adapter.notifyItemChanged(position);
            }
        });
        list.setAdapter(adapter);
        // Without this extra the screen starts empty and a new draft is created on save.
        String draftId = getIntent().getStringExtra("bookListId");
        if (draftId != null) {
            loadDraft(draftId);
        }
    }

    private void loadDraft(String id) {
        // Looks up the local draft by its bookListId; if none is found the screen just stays
        // empty.
        draft = DataSupport.where("bookListId = ?", id).findFirst(CreateBookList.class);
        if (draft == null) {
            return;
        }
        titleEt.setText(draft.getTitle());
        introEt.setText(draft.getIntro());
        try {
            // The stored array and the parsed Book list are read by the same index, so entry i's
            // "Intro" becomes the note of book i.
            JSONArray books = new JSONArray(draft.getBooks());
            List<Book> list = GsonDataHelper.formClassListToBook(books);
            for (int i = 0; list != null && i < list.size(); i++) {
                adapter.putInput(list.get(i).getId(), books.getJSONObject(i).optString("Intro"));
            }
            // If the JSON fails to parse, no books are added, but the title and intro are already
            // shown and the cover below is still applied.
            addBooks(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after addBooks so the saved cover replaces the first-book cover that addBooks
        // picked. A draft with no cover sets it back to null.
        setCover(draft.getCover());
    }

    private void setCover(String img) {
        cover = img;
        // The cover image is handed to the adapter through setSearchKeyword, and all rows are
        // redrawn.
        adapter.setSearchKeyword(img);
        adapter.notifyDataSetChanged();
    }

    /** Adds the books that the list doesn't hold yet; the first book gives the cover. */
    private void addBooks(List<Book> books) {
        if (books == null) {
            return;
        }
        for (Book book : books) {
            boolean held = false;
            // Checks against every row already held, so a book is added only once even if a picker
            // sends it again.
            for (Book b : adapter.getItems()) {
                held |= b.getId().equals(book.getId());
            }
            if (!held) {
                adapter.addItem(book);
            }
        }
        // Only fills an empty cover, so a cover the user already picked is kept.
        if (TextUtils.isEmpty(cover) && adapter.getDataCount() > 0) {
            setCover(adapter.getItem(0).getImg());
        }
        adapter.notifyDataSetChanged();
    }

    /** The books with their intros, as the draft keeps them and the server takes them. */
    private String booksJson() throws JSONException {
        // Serialises the adapter rows in order; index i in the array is the same book as adapter
        // item i, which the loop relies on.
        JSONArray books = new JSONArray(GsonDataHelper.Bean2Json(adapter.getItems()));
        for (int i = 0; i < books.length(); i++) {
            // Each entry gets the note stored under its book id in the "Intro" field, the same key
            // loadDraft reads back.
            books.getJSONObject(i).put("Intro", adapter.getInput(adapter.getItem(i).getId()));
        }
        return books.toString();
    }

    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            int id = v.getId();
            if (id == R.id.create_booklist_search_bt || id == R.id.create_booklist_shelf_bt) {
                boolean search = id == R.id.create_booklist_search_bt;
                // Both pickers get the same extras, including the books already chosen, and are
                // told apart only by request code.
                Intent intent = new Intent(CreateBookListActivity.this, search ? BookSearchActivity.class : AddBookFromShelfActivity.class);
                intent.putExtra("sourceType", "createElement");
                intent.putExtra("books", new ArrayList<>(adapter.getItems()));
                startActivityForResult(intent, search ? REQUEST_SEARCH : REQUEST_SHELF);
            } else if (TextUtils.isEmpty(titleEt.getText().toString().trim()) || adapter.getDataCount() == 0) {
                ToastUtils.show(CreateBookListActivity.this, R.string.create_element_empty_txt);
            } else if (id == R.id.create_booklist_save_bt) {
                saveDraft();
            } else {
                publish();
            }
        }
    };

    private void saveDraft() {
        if (draft == null) {
            draft = new CreateBookList();
            // A new draft takes the current time in milliseconds as its id. A loaded draft keeps
            // its id, so saving again writes to the same record.
            draft.setBookListId(String.valueOf(System.currentTimeMillis()));
        }
        try {
            draft.setBooks(booksJson());
        } catch (JSONException e) {
            e.printStackTrace();
            // If serialising fails, nothing is saved and the screen stays open.
            return;
        }
        draft.setTitle(titleEt.getText().toString().trim());
        draft.setIntro(introEt.getText().toString().trim());
        draft.setCover(cover);
        // The book count is stored alongside the JSON, taken from the adapter at save time.
        draft.setBookCount(adapter.getDataCount());
        draft.setSaveTime(TimeFormatter.formatNow());
        draft.save();
        ToastUtils.show(this, R.string.create_element_save_success_txt);
        setResult(RESULT_OK);
        finish();
    }

    /** Publishes the list (UserListAction addlist); on success it is one of my released lists and the draft goes. */
    private void publish() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addlist");
        params.put("title", titleEt.getText().toString().trim());
        params.put("description", introEt.getText().toString().trim());
        // Cover, title and description are sent as they are; only title emptiness and book count
        // were checked before.
        params.put("cover", cover);
        try {
            params.put("books", booksJson());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HttpHelper.newRequester(this, HttpHelper.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ServerUrls.getUserListUrl3())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The server's "data" object is parsed as a BookElement and saved locally
                        // with type "my_release".
                        BookElement element = GsonUtil.getGson().fromJson(json.optJSONObject("data").toString(), BookElement.class);
                        element.setType("my_release");
                        element.save();
                        // The draft is non-null only when one was loaded, since saveDraft finishes
                        // the screen. Publishing a reopened draft removes it.
                        if (draft != null) {
                            draft.delete();
                        }
                        ToastUtils.show(CreateBookListActivity.this, R.string.create_element_publish_success_txt);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(String message) {
                        // On failure the server message is shown and the screen stays open with
                        // its content.
                        ToastUtils.show(CreateBookListActivity.this, message);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SEARCH || requestCode == REQUEST_SHELF) && resultCode == RESULT_OK && data != null) {
            // The picker's "books" extra is cast without a check. addBooks ignores a null list and
            // skips books already held.
            addBooks((List<Book>) data.getSerializableExtra("books"));
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }
}
