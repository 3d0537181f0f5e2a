/*
 * Shows collected books in a list from which the user picks books to add, and marks each row as
 * already on the shelf, selected or not selected. The row binder reads two maps that the adapter
 * owns. shelfBooks, supplied through setShelfBooks, decides whether a row shows the text label in
 * place of the check image. selectedBooks, changed by toggleSelect, decides whether that image is
 * drawn selected. toggleSelect rebinds the touched row so its check mark follows the map, and
 * callers read the picks back through getSelectedBooks.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddBookFormShelfAdapter extends RecyclerArrayAdapter<CollectBook> {
    /**
     * Keyed by collect id; the linked map keeps picks in the order they were made, so iterating it
     * yields the oldest pick first.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks;//id->book
    private String newestHint;
    /**
     * Keyed by id and empty until setShelfBooks is called, so at first every row shows the check
     * image and can be picked.
     */
    private Map<String, Book> shelfBooks;

    /**
     * Returns the live map rather than a copy, so later toggles and clearSelected show through any
     * reference the caller keeps.
     */
    public Map<String, CollectBook> getSelectedBooks() {
        return selectedBooks;
    }

    public AddBookFormShelfAdapter(Context context) {
        super(context);
        this.shelfBooks = new HashMap<String, Book>();
        selectedBooks = new LinkedHashMap<String, CollectBook>();
        // Read once here and put in front of every row's last chapter name.
        newestHint = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<CollectBook>(parent, R.layout.include_book_shelf_list) {
            @Override
            public void setData(CollectBook collectBook) {
                super.setData(collectBook);
                // If any display step in this block throws, the row returns early and the choose
                // views below keep whatever state the recycled view already had.
                try {
                    ((TextView) viewHelper.getView(R.id.item_book_shlef_grid_name)).setText(collectBook.getName());
                    ((ImageView) viewHelper.getView(R.id.item_book_shelf_edit_image)).setVisibility(View.GONE);
                    TextView itemBookNameText = (TextView) viewHelper.getView(R.id.item_book_name_txt);
                    BookImageView bookImageView = (BookImageView) viewHelper.getView(R.id.item_book_shlef_grid_head);
                    BookImageLoader.displayImage(collectBook.getIcon(), bookImageView);
                    itemBookNameText.setVisibility(View.GONE);
                    viewHelper.setText(R.id.item_book_shelf_new_capter_txt, newestHint + collectBook.getLastCapterName());
                    viewHelper.setText(R.id.item_book_shelf_new_capter_time_txt, collectBook.getLastUpdateTime());
                    ImageView newFlagView = (ImageView) viewHelper.getView(R.id.item_book_shelf_new_flag_view);
                    // The new flag also shows for the two special collect ids even when isNew is
                    // false; a null collect id throws here, and the catch ends the binding.
                    if (collectBook.isNew() || collectBook.getCollectId().equals(BookConstants.SPECIAL_ID_1) || collectBook.getCollectId().equals(BookConstants.SPECIAL_ID_2)) {
                        newFlagView.setVisibility(View.VISIBLE);
                    } else {
                        newFlagView.setVisibility(View.GONE);
                    }

                    TextView stickView = (TextView) viewHelper.getView(R.id.item_book_shelf_stick_view);
                    // Any non-empty stick time is enough to show the stuck-to-top marker.
                    stickView.setVisibility(TextUtils.isEmpty(collectBook.getStickTime()) ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    ImageView chooseImg = (ImageView) viewHelper.getView(R.id.cb_choose);
                    TextView chooseTxt = (TextView) viewHelper.getView(R.id.tv_choose);
                    String id = String.valueOf(collectBook.getCollectId());
                    // A book already on the shelf cannot be picked: the label replaces the check
                    // image and the selection map is not read.
                    if (shelfBooks.containsKey(id)) {
                        chooseTxt.setVisibility(View.VISIBLE);
                        chooseImg.setVisibility(View.GONE);
                    } else {
                        chooseTxt.setVisibility(View.GONE);
                        chooseImg.setVisibility(View.VISIBLE);
                        if (selectedBooks.containsKey(id)) {
                            chooseImg.setSelected(true);
                        } else {
                            chooseImg.setSelected(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    /**
     * Adds the book at position when it is absent, removes it when present, then rebinds that row.
     * Returns the pick count after the change: for example, with no picks, tapping row 3 returns 1
     * and tapping it again returns 0. If the lookup throws, nothing changes and the current count
     * is still returned.
     */
    public int toggleSelect(int position){
        try {
            CollectBook item = getItem(position);
            if (selectedBooks.containsKey(item.getCollectId())) {
                selectedBooks.remove(item.getCollectId());
            } else {
                selectedBooks.put(item.getCollectId(), item);
            }

            notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * Empties the picks without notifying the adapter, so rows on screen keep their check state
     * until they are next bound.
     */
    public void clearSelected(){
        selectedBooks.clear();
    }

    /**
     * Stores the given map as is and rebinds nothing; rows show the new shelf state only at their
     * next bind.
     */
    public void setShelfBooks(Map<String, Book> shelfBooks) {
        this.shelfBooks = shelfBooks;
    }
}
