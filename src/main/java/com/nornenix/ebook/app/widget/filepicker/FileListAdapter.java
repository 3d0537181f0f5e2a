/*
 * Adapter for a file picker list. Each row shows a file's name and either its formatted size or,
 * for a directory, how many of its entries the filter accepts. That count is computed again by
 * listing the directory each time the row is bound. setFiles replaces the whole contents, and
 * removeFile drops the entries with a given path.
 */
package com.nornenix.ebook.app.widget.filepicker;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.io.File;
import java.util.List;

/**
 * Rows of files and directories: the name, then a file's size or the number of entries in a
 * directory that the filter lets through.
 */
public class FileListAdapter extends RecyclerArrayAdapter<File> {
    private final ExtensionFileFilter fileFilter;

    public FileListAdapter(Context context, ExtensionFileFilter fileFilter) {
        super(context);
        this.fileFilter = fileFilter;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<File>(parent, R.layout.item_file_list_view) {
            @Override
            public void setData(File file) {
                String info;
                if (file.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which counts as 0.
                    // The filter counts subdirectories and matching files but leaves out hidden
                    // entries.
                    File[] children = file.listFiles(fileFilter);
                    info = ResourceUtils.getString(getContext(), R.string.file_picker_dir_count_txt,
                            children == null ? 0 : children.length);
                } else {
                    info = FileUtils.formatSize(file.length());
                }
                viewHelper.setText(R.id.item_file_name_txt, file.getName());
                viewHelper.setText(R.id.item_file_info_txt, info);
            }
        };
    }

    public void setFiles(List<File> files) {
        // Clearing first means the list shows exactly the given files, in their given order.
        clear();
        addAll(files);
    }

    public void removeFile(String absolutePath) {
        for (File file : getAllData()) {
            // The absolute path strings are compared exactly, so every entry with an equal path is
            // removed.
            if (file.getAbsolutePath().equals(absolutePath)) {
                remove(file);
            }
        }
    }
}
