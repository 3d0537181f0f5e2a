/*
 * Lets the user pick books from their collected books and returns the picks to the caller as a
 * list of Book objects. The caller passes books it already has in the "books" extra. They are
 * keyed by id into selectedBooks, and both click paths refuse to toggle a collected book whose
 * collect id is one of those keys. The adapter tracks the current picks and reports the count
 * shown on the finish button. Finish converts the adapter's selected CollectBook entries into Book
 * objects and sends them back under the same "books" key with RESULT_OK.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.AddBookFormShelfAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从收藏夹中选择书籍并返回
 */

public class AddBookFromShelfActivity extends BaseRVActivity<CollectBook> {

    private EasyRecyclerView recyclerView;
    private Button finishButton;
    private AddBookFormShelfAdapter adapter;
    private CollectRepository collectBookStore;

    /**
     * Keyed by Book id, which finish sets from the collect id, so the two id spaces match when
     * checked against getCollectId().
     */
    private Map<String,Book> selectedBooks = new HashMap<>();


    private void initViews(){
        initTopBarOnlyTitle(R.id.add_book_shelf_actionbar, R.string.create_element_add_for_shelf_txt);
        recyclerView = findViewById(R.id.easy_recyclerview);
        findViewById(R.id.select_cancel_bt).setOnClickListener(clickListener);
        finishButton = findViewById(R.id.select_finish_bt);
        finishButton.setOnClickListener(clickListener);
        // No selection exists yet, so the button starts at a count of zero.
        updateSelectCount(0);
    }

    /**
     * Puts the count into the finish button text; any failure, such as finishButton not being set
     * yet, is only logged.
     */
    private void updateSelectCount(int count){
        try {
            finishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initData(){
        collectBookStore = new CollectRepository();

        // Unchecked cast of the caller's extra; a missing extra gives null and leaves
        // selectedBooks empty.
        List<Book> serializableExtra = (List<Book>) getIntent().getSerializableExtra("books");
        if(serializableExtra != null && serializableExtra.size()>0){
            for(Book book : serializableExtra){
                // If two incoming books share an id, the later one replaces the earlier.
                selectedBooks.put(book.getId(), book);
            }
        }

        adapter = new AddBookFormShelfAdapter(this);
        // The list shows every collected book; books already passed in are blocked from toggling,
        // not filtered out.
        adapter.addAll(collectBookStore.findAllBooks());
        adapter.setShelfBooks(selectedBooks);
        initAdapter(recyclerView, adapter, false,false);
        adapter.setOnItemClickListener(this);
        adapter.setOnInViewClickListener(R.id.cb_choose, new BaseRecyclerAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View childView, View parent, Integer position) {
                try {
                    // Books the caller already has cannot be toggled: if "a" came in, tapping the
                    // checkbox of the collected book whose collect id is "a" does nothing.
                    if(selectedBooks.containsKey(adapter.getItem(position).getCollectId())){
                        return;
                    }
                    // toggleSelect returns the new number of selected books, which becomes the
                    // button label.
                    int count = adapter.toggleSelect(position);
                    updateSelectCount(count);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            switch (view.getId()){
                case R.id.select_cancel_bt:
                    try {
                        // Clearing alone does not redraw rows, so notifyDataSetChanged is needed
                        // to uncheck the visible ones.
                        adapter.clearSelected();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    List<Book> bookList = new ArrayList<>();
                    try {
                        // Only the adapter's current picks are returned, not the books the caller
                        // passed in.
                        Map<String, CollectBook> selecteds = adapter.getSelectedBooks();
                        if(selecteds.size() >0){
                            for (Map.Entry<String, CollectBook> entry : selecteds.entrySet()) {
                                CollectBook collectBook = entry.getValue();
                                Book book = new Book();
                                // The collect id becomes the Book id, the same key selectedBooks
                                // uses when the list comes back in.
                                book.setId(collectBook.getCollectId());
                                book.setName(collectBook.getName());
                                book.setImg(collectBook.getIcon());
                                book.setCName(collectBook.getBookType());
                                book.setAuthor(collectBook.getAuthor());
                                book.setDesc(collectBook.getDesc());
                                book.setLastChapter(collectBook.getLastCapterName());
                                book.setLastChapterId(collectBook.getLastCapterId());
                                book.setFirstChapterId(collectBook.getFirstChapterId());
                                bookList.add(book);
                            }
                        }
                    } catch (Exception e){
                        // If conversion throws partway, the books converted so far are still
                        // returned.
                        e.printStackTrace();
                    }
                    // The result is RESULT_OK with a "books" list, which is empty when nothing was
                    // picked.
                    Intent intent = new Intent();
                    intent.putExtra("books",(Serializable)bookList);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                    break;
            }
        }
    };


    @Override
    public void onItemClick(int position) {
        try {
            // A row tap uses the same guard as the checkbox, so both paths agree.
            if(selectedBooks.containsKey(adapter.getItem(position).getCollectId())){
                return;
            }
            int count = adapter.toggleSelect(position);
            updateSelectCount(count);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menuItem) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run before initData, because initData uses recyclerView and the finish
        // button that initViews sets up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_shelf);
        initViews();
        initData();
    }

}
