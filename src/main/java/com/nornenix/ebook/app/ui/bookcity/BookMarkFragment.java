/*
 * Lists the bookmarks of one book and lets the user select marks for removal. showBook stores the
 * book and builds the inner BookMarkAdapter and a ChapterLoader once. It then runs the loader's
 * showStoredBook on a background executor while a loading layout shows. showBookMarks fills the
 * adapter through handler2 and posts a refresh event, and getTitle reports the count. A long press
 * enters edit mode, in which taps toggle a selection keyed by book, chapter and page, and two
 * buttons remove the selection or leave edit mode. Outside edit mode a tap passes the mark's
 * chapter and page to the registered ChapterSelectListener.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bookshelf.sync.ChapterLoader;
import com.nornenix.ebook.app.bookshelf.view.BookMarkView;
import com.nornenix.ebook.app.listener.ChapterSelectListener;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookMarkFragment extends BaseRVFragment<BookMark> implements BookMarkView {
    private String bookId;
    private Book book;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it;
     * showBookMarks sends list updates through it, and onDestroy drops the ones still pending.
     */
    protected Handler handler2 = new Handler();
    private BookMarkAdapter adapter;
    private EasyRecyclerView recyclerView;
    private ChapterLoader presenter;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Zero means no theme colour has been chosen yet, and setData then keeps the layout's own
     * colours; applyTheme sets both this field and contentColor.
     */
    private int titleColor;
    private int contentColor;
    /**
     * Set only by setNightMode; when true, applyTheme picks the fixed dark palette. It is separate
     * from the adapter's editMode, which tracks selection mode.
     */
    private boolean editMode;
    private LinearLayout removeLayout;
    private Button selectAllButton;
    private Button deleteButton;
    private ChapterSelectListener bookMarkClickListener;
    private LinearLayout loadingLayout;

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            switch (view.getId()) {
                // this button carries the delete text and removes the selected bookmarks
                case R.id.edit_select_all_bt:
                    if (adapter != null) {
                        adapter.deleteSelected();
                    }
                    break;
                // This button carries the cancel text set in initViews; it drops the selection and
                // hides the remove bar.
                case R.id.edit_delete_bt:
                    if (adapter != null) {
                        adapter.setEditMode(false);
                    }
                    exitEditMode();
                    break;
                default:
                    break;
            }
        }
    };

    private class BookMarkAdapter extends RecyclerArrayAdapter<BookMark> {
        /**
         * Keyed by buildKey, so one entry stands for every row with the same book, chapter and
         * page, and all such rows show as selected when they are rebound.
         */
        private Map<String, BookMark> selectedMarks = new HashMap<>();
        private boolean editMode;

        public BookMarkAdapter(Context context) {
            super(context);
        }

        /**
         * For example, novel "12", chapter "7" and page "3" give the key "12-7-3"; marks that
         * differ only in other fields share a key.
         */
        private String buildKey(BookMark mark) {
            return mark.getNovelId() + "-" + mark.getChapterId() + "-" + mark.getReadPage();
        }

        @Override
        public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArrayViewHolder<BookMark>(parent, R.layout.item_bookmark_view) {
                @Override
                public void setData(BookMark bookMark) {
                    super.setData(bookMark);
                    TextView titleTxt = (TextView) viewHelper.getView(R.id.item_bookmark_list_title_txt);
                    titleTxt.setText(bookMark.getName());
                    TextView contentTxt = (TextView) viewHelper.getView(R.id.item_bookmark_list_content_txt);
                    contentTxt.setText(bookMark.getContent());
                    TextView timeTxt = (TextView) viewHelper.getView(R.id.item_bookmark_list_time_txt);
                    // saveTime is kept as a decimal string; a non-numeric value makes parseLong
                    // throw while the row is being bound.
                    timeTxt.setText(TimeFormatter.format(Long.parseLong(bookMark.getSaveTime())));

                    // Zero is the unset marker, so the layout colour stays until applyTheme has
                    // run.
                    if(titleColor!=0){
                        titleTxt.setTextColor(titleColor);
                    }
                    if(contentColor!=0){
                        contentTxt.setTextColor(contentColor);
                        timeTxt.setTextColor(contentColor);
                    }
                    ImageView selectImgView = (ImageView) viewHelper.getView(R.id.item_bookmark_select_image);
                    // The adapter's own editMode, not the fragment's field, decides whether the
                    // hook icon shows.
                    if (BookMarkAdapter.this.editMode) {
                        selectImgView.setVisibility(View.VISIBLE);
                    } else {
                        selectImgView.setVisibility(View.GONE);
                    }
                    // The checked icon marks rows whose key is in selectedMarks, including rows
                    // that share the key of the one that was tapped.
                    if (selectedMarks.containsKey(buildKey(bookMark))) {
                        selectImgView.setImageResource(R.drawable.sj_hook_select);
                    } else {
                        selectImgView.setImageResource(R.drawable.sj_hook);
                    }
                }
            };
        }

        @Override
        protected int itemViewType(int position) {
            return 0;
        }

        public void toggleSelection(BookMark mark) {
            try {
                String key = buildKey(mark);
                if (selectedMarks.containsKey(key)) {
                    selectedMarks.remove(key);
                } else {
                    selectedMarks.put(key, mark);
                }
                // All rows are rebound so that every row sharing the key shows the new icon; the
                // button label then shows the new count, for example the batch text with "2" after
                // two keys are selected.
                notifyDataSetChanged();
                updateDeleteText(selectedMarks.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setEditMode(boolean edit) {
            try {
                this.editMode = edit;
                // Leaving edit mode drops the selection, so the next entry starts with nothing
                // selected.
                if (!editMode) {
                    selectedMarks.clear();
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isEditMode() {
            return editMode;
        }

        public void deleteSelected() {
            try {
                // Each selected key is passed once to presenter.saveBookmark, even when several
                // rows share that key.
                for (Map.Entry<String, BookMark> entry : selectedMarks.entrySet()) {
                    BookMark bookmark = entry.getValue();
                    presenter.saveBookmark(bookmark);
                }
                // The store deletes every mark of a selected page, so every row of it goes.
                for (BookMark mark : getAllData()) {
                    if (selectedMarks.containsKey(buildKey(mark))) {
                        remove(mark);
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The selection is cleared only after the removal loop above, which still needs
                // the keys. The label then returns to plain delete, and the event lets anything
                // listening for it recount.
                selectedMarks.clear();
                updateDeleteText(selectedMarks.size());
                postRefreshEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A count of 0 gives the plain delete label; any other count fills the batch label, so a count
     * of 3 gives that label with "3".
     */
    private void updateDeleteText(int count) {
        if (count == 0) {
            selectAllButton.setText(ResourceUtils.getString(getActivity(), R.string.main_delete));
        } else {
            selectAllButton.setText(ResourceUtils.getString(getActivity(), R.string.main_delete_batch, String.valueOf(count)));
        }
    }

    /**
     * True gives fixed dark colours and false gives the resource colours. removeLayout and adapter
     * must both exist before this is called.
     */
    private void applyTheme(boolean editMode) {
        if (editMode) {
            titleColor = Color.parseColor("#A1A1A1");
            contentColor = Color.parseColor("#888888");
            removeLayout.setBackgroundColor(Color.parseColor("#1D1D1D"));
        } else {
            titleColor = getResources().getColor(R.color.color_333333);
            contentColor = getResources().getColor(R.color.color_666666);
            removeLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
        }
        // Rebinds every row so setData picks up the new titleColor and contentColor.
        adapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        adapter.setOnItemLongClickListener(new RecyclerArrayAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position) {
                // A long press only enters edit mode; it never toggles a row, and returning true
                // reports the press as handled.
                if (!adapter.isEditMode()) {
                    enterEditMode();
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(this);
    }

    private void initViews() {
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
        removeLayout = getView().findViewById(R.id.fragment_book_novel_dir_remove_layout);
        loadingLayout = getView().findViewById(R.id.loading_layout);
        deleteButton = getView().findViewById(R.id.edit_delete_bt);
        deleteButton.setOnClickListener(clickListener);
        deleteButton.setText(ResourceUtils.getString(getActivity(), R.string.main_cancel));
        selectAllButton = getView().findViewById(R.id.edit_select_all_bt);
        selectAllButton.setOnClickListener(clickListener);
        // The label starts as plain delete, matching an empty selection.
        updateDeleteText(0);
    }

    private void postRefreshEvent() {
        ParamHolder evt = new ParamHolder();
        // Posted after marks are shown or deleted; only the event name is carried, not the count.
        evt.setName("refresh_bookmark_tablayout");
        EventBus.getDefault().post(evt);
    }

    @Override
    public void showEmpty() {

    }

    @Override
    public void showChapters(List<ChapterBean> data) {

    }

    public void showBook(Book book) {
               // Skipped while detached, because the adapter and resources need the activity.
               if(getActivity()!=null){
                   this.book = book;
                   // book must not be null, since its id is read directly.
                   this.bookId = this.book.getId();

                   // The adapter and its listeners are built only once; later calls reuse them and
                   // just reload the marks.
                   if (adapter == null) {
                       adapter = new BookMarkAdapter(getActivity());
                       initAdapter(recyclerView, adapter, false, false);
                       bindListeners();
                       // setNightMode only stores the flag while the adapter is missing, so a
                       // pending theme is applied here.
                       if (editMode) {
                           applyTheme(editMode);
                       }
                   }

                   if (presenter == null) {
                       presenter = new ChapterLoader(this);
                   }

                   // Each call starts a new task and replaces loadTask. onPreExecute and
                   // onPostExecute run on the main thread and show and hide the loading layout
                   // around the background showStoredBook call.
                   loadTask = new AsyncTask<Void, Void, Void>() {
                       @Override
                       protected Void doInBackground(Void... voids) {
                           presenter.showStoredBook(bookId);
                           return null;
                       }

                       @Override
                       protected void onPostExecute(Void aVoid) {
                           super.onPostExecute(aVoid);
                           hideLoading();
                       }

                       @Override
                       protected void onPreExecute() {
                           super.onPreExecute();
                           showLoading();
                       }
                   };
                   // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                   // waiting in the serial queue.
                   loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

               }

    }

    public void setChapterSelectListener(ChapterSelectListener listener) {
        this.bookMarkClickListener = listener;
    }

    public void setNightMode(boolean night) {
        // The flag is kept even without an adapter, so that showBook can apply the theme later.
        this.editMode = night;
        if (adapter != null) {
            applyTheme(editMode);
        }
    }


    public void showLoading() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideLoading() {
        try {
            loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void showBookMarks(final List<BookMark> data) {
        try {
            // The update is posted so that the adapter is changed on handler2's thread, whatever
            // thread calls this.
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    adapter.addAll(data);
                    adapter.notifyDataSetChanged();
                    // The tab counts the marks only once they are in the list.
                    postRefreshEvent();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        String bookmarkTxt = ResourceUtils.getString(getActivity(), R.string.book_mark_txt);
        if (adapter != null) {
            // The count is appended with no separator, so the label is followed directly by the
            // number, such as 4.
            bookmarkTxt += adapter.getCount();
        }
        return bookmarkTxt;
    }

    public boolean isEditing() {
        // Reports false until showBook has created the adapter.
        return adapter == null ? false : adapter.isEditMode();
    }


    public void enterEditMode() {
        try {
            int count = adapter.getCount();
            // With no marks, edit mode is never entered and the remove bar stays hidden.
            if (count == 0) {
                return;
            }
            // The label is reset because a fresh edit session starts with an empty selection.
            updateDeleteText(0);
            removeLayout.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setEditMode(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitEditMode() {
        try {
            removeLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setEditMode(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
           super.onActivityCreated(savedInstanceState);
            // initViews relies on getView, which is set only after onCreateView has returned the
            // inflated layout.
            initViews();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_mark, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending showBookMarks updates are dropped so they do not touch the list after the
        // fragment is destroyed.
        handler2.removeCallbacksAndMessages(null);
    }

    @Override
    public void onItemClick(int position) {
        try {
            BookMark bookMark=adapter.getItem(position);
            // In edit mode a tap only toggles selection and never opens the chapter.
            if (adapter.isEditMode()) {
                adapter.toggleSelection(bookMark);
            } else {
                if (bookMarkClickListener != null && bookMark != null) {
                    // readPage is parsed as an int; a non-numeric page throws, the error is logged
                    // and no navigation happens.
                    bookMarkClickListener.onChapterPageSelected(bookMark.getChapterId(),Integer.parseInt(bookMark.getReadPage()));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
