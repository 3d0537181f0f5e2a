/*
 * Lets the user browse device storage for txt files and toggle a selection of them. Setup in
 * onActivityCreated happens only when external storage is mounted. It starts in the Download
 * directory, or in the directory from StoragePaths.getDownloadDir if that one is absent, and fills
 * the adapter through a txt extension filter. Tapping a directory goes into it, the back text
 * climbs to the parent, and tapping a file toggles it in selectedFiles. The TabChangeListener is
 * told after each selection toggle and after each climb. The host reads and edits the selection
 * and the rows through the public accessors.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.filepicker.FileComparator;
import com.nornenix.ebook.app.widget.filepicker.FileListAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 文件选择页面
 */

public class FilePickerFragment extends BaseRVFragment<File> {

    private EasyRecyclerView recyclerView;
    private FileListAdapter adapter;
    private ExtensionFileFilter fileFilter;
    private View emptyView;
    private TextView backText;
    private TextView pathText;
    /**
     * Absolute path of the directory on screen; changed by enterDirectory and goToParent.
     */
    private String currentPath;
    /**
     * Selected files keyed by absolute path, kept in the order they were picked; getSelectedFiles
     * hands out this same map.
     */
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
    private ImportFileActivity.TabChangeListener listener;

    /**
     * Returns an empty list when listFiles gives null, which it does for a missing or unreadable
     * directory or an I/O error. Otherwise it keeps the entries the filter accepts, drops any
     * entry named exactly as the app's package, and sorts the rest with FileComparator into a new
     * mutable list.
     */
    public static List<File> listSupportedFiles( String currentPath, FileFilter fileFilter) {
        File[] files = new File(currentPath).listFiles(fileFilter);
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = Arrays.asList(files);
        List<File> files2 = new ArrayList<>();
        for (File file3 : list) {
            String name = file3.getName();
            if (!name.equals(AppContext.getInstance().getPackageName())){
                files2.add(file3);
            }
        }
        Collections.sort(files2, new FileComparator());
        return files2;
    }

    private void enterDirectory(int position) {
        // The position refers to the adapter's current list, so the path is read before that list
        // is replaced.
        currentPath = adapter.getItem(position).getAbsolutePath();
        showPath(currentPath);
        List<File> files = loadFiles(currentPath);
        adapter.setFiles(files);
        // A new listing starts at the top instead of keeping the old scroll offset.
        recyclerView.scrollToPosition(0);
    }

    private List<File> loadFiles(String path) {
        List<File> list = listSupportedFiles(path, fileFilter);
        // The empty view is set on every listing: shown for an empty folder, hidden otherwise.
        emptyView.setVisibility(list == null || list.size() <= 0 ? View.VISIBLE : View.GONE);
        return list;
    }

    private void showPath(String path) {
        pathText.setText(path);
    }

    private void bindViews() {
        pathText = getView().findViewById(R.id.tv_path);
        backText = getView().findViewById(R.id.tv_back);
        emptyView = getView().findViewById(R.id.empty_view);
        recyclerView = getView().findViewById(R.id.easy_recyclerview);
    }

    private void initFilePicker() {
        // The fixed Download path is tried first; if it does not exist, the StoragePaths download
        // directory is used.
        currentPath = "/sdcard/Download";
        File file = new File(currentPath);
        if (!file.exists()) {
            currentPath = StoragePaths.getInstance().getDownloadDir();
        }
        pathText.setText(currentPath);
        // Only the txt extension is offered; the same filter object is passed to the adapter.
        fileFilter = new ExtensionFileFilter(new String[]{
                "txt"
        });
        adapter = new FileListAdapter(getActivity(),fileFilter);
        initAdapter(recyclerView, adapter,false,false);
        adapter.setFiles(loadFiles(currentPath));
        adapter.notifyDataSetChanged();
        // Listeners are bound last because bindListeners registers on the adapter created above.
        bindListeners();
    }

    private void bindListeners() {
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToParent();
            }
        });
        adapter.setOnItemClickListener(this);
    }

    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void goToParent() {
        File currentDir = new File(currentPath);
        // getParent is null at a root, and a parent of "/" also stops the climb. From
        // /sdcard/Download it moves to /sdcard; from /sdcard nothing happens.
        String dir = currentDir.getParent();
        if (dir != null) {
            if (dir.equals("/"))
                return;
            currentPath = dir;
            adapter.setFiles(loadFiles(currentPath));
            recyclerView.scrollToPosition(0);
            showPath(currentPath);
            // Moving up clears the whole selection and notifies the listener of the change.
            selectedFiles.clear();
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public void setListener(ImportFileActivity.TabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_picker, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        // Without mounted storage nothing is set up and adapter stays null.
        if (isStorageMounted()) {
            initFilePicker();
        }
    }

    public void deselectFile(String absolutePath) {
        // Only drops the selection entry; the row stays in the adapter until removeFile is called.
        selectedFiles.remove(absolutePath);
    }


    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void removeFile(String absolutePath) {
        adapter.removeFile(absolutePath);
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }

    public LinkedHashMap<String, File> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void onItemClick(int position) {
        //点击目录进入目录项目
        if (adapter.getItem(position).isDirectory()) {
            enterDirectory(position);
        }else {
            File file = adapter.getItem(position);
            // A file tap toggles it: the first tap adds it under its absolute path, the next one
            // removes it.
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                selectedFiles.remove(file.getAbsolutePath());
            } else {
                selectedFiles.put(file.getAbsolutePath(), file);
            }
            if (listener != null) {
                listener.onChanged();
            }
        }
    }
}
