/*
 * Renders CollectBook items through an anonymous ArrayViewHolder and keeps them current.
 * refreshTxt copies a download's figures into each listed book with the same collectId and redraws
 * that row, and that row's setData then reads the copied values.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.CollectBook;

/**
 * The books of the download manager: name, chapters cached of all, and the state button
 * (states as AppService keeps them: 3 waiting, 0 downloading, 1 paused, 2 done, -1 failed).
 */
public class DownloadManagerAdapter extends RecyclerArrayAdapter<CollectBook> {

    public DownloadManagerAdapter(Context context, RecyclerView recyclerView) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<CollectBook>(parent, R.layout.item_download_manager_view) {
            @Override
            public void setData(CollectBook book) {
                super.setData(book);
                viewHelper.setText(R.id.item_download_manager_name_txt, book.getName());
                ProgressBar bar = viewHelper.getView(R.id.item_download_manager_progress);
                // A max of 0 becomes 1 so the bar keeps a valid range; the text below still shows
                // the real max.
                bar.setMax(Math.max(book.getMax(), 1));
                bar.setProgress(book.getProgress());
                viewHelper.setText(R.id.item_download_manager_progress_txt,
                        getContext().getString(R.string.download_manager_progress_txt, book.getProgress(), book.getMax()));
                String[] states = getContext().getResources().getStringArray(R.array.download_manager_state);
                // Maps state + 1 onto the array: -1 failed gives index 0, 0 downloading 1, 1
                // paused 2, 2 done 3, and 3 waiting 4. Other values clamp to 0 or 4, so the array
                // needs five entries.
                viewHelper.setText(R.id.item_download_manager_state_bt, states[Math.max(0, Math.min(book.getState() + 1, 4))]);
            }
        };
    }

    /** Shows a download's state, max and progress in its book's row. */
    public void refreshTxt(CollectBook task) {
        // Every listed book with the task's collectId is updated, not only the first. The adapter
        // position adds the header count because items follow the headers. The task's collectId
        // must not be null.
        for (int i = 0; i < getCount(); i++) {
            CollectBook book = getItem(i);
            if (task.getCollectId().equals(book.getCollectId())) {
                book.setState(task.getState());
                book.setMax(task.getMax());
                book.setProgress(task.getProgress());
                notifyItemChanged(i + getHeaderCount());
            }
        }
    }
}
