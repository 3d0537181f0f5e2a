/*
 * Finds txt files of at least 1 MiB through the MediaStore files table and shows them as a
 * selectable list. On creation it shows a list cached in MemoryCache under SCANNED_FILES_KEY if
 * that list is non-empty, and hides the scan prompt. Otherwise the user taps the prompt, which
 * hides itself and calls startScan. startScan queries on a background AsyncTask, then on the main
 * thread either shows and caches the results or shows the empty view. Tapping a row toggles it in
 * selectedFiles by absolute path and notifies the TabChangeListener.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.ui.BaseRVFragment;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.filepicker.ExtensionFileFilter;
import com.nornenix.ebook.app.widget.filepicker.FileListAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 智能扫描页面
 */

public class SmartScanFragment extends BaseRVFragment<File> implements View.OnClickListener{

    private LinearLayout scanLayout;
    private EasyRecyclerView recyclerView;
    private FileListAdapter adapter;
    private View emptyView;
    /**
     * Selected files keyed by absolute path, in pick order; getSelectedFiles returns this same map
     * to the host.
     */
    private LinkedHashMap<String, File> selectedFiles = new LinkedHashMap<>();
    private ImportFileActivity.TabChangeListener listener;

    private void bindViews() {

        scanLayout = getView().findViewById(R.id.scan_book_layout);

        scanLayout.setOnClickListener(this);

        emptyView = getView().findViewById(R.id.empty_view);

        recyclerView = getView().findViewById(R.id.easy_recyclerview);

        TextView scanTipText = getView().findViewById(R.id.scan_book_tips_txt);

        // The tip shows the same 1048576-byte threshold that scanTxtFiles applies, formatted
        // through FileUtils.formatSizeRounded.
        scanTipText.setText(ResourceUtils.getString(getActivity(),R.string.import_book_scan_book_txt,FileUtils.formatSizeRounded(1048576L)));

    }

    private void initScanList() {
        ExtensionFileFilter extensionFileFilter = new ExtensionFileFilter(new String[]{
                "txt"
        });
        adapter = new FileListAdapter(getActivity(),extensionFileFilter);
        initAdapter(recyclerView, adapter,false,false);
        // startScan stores its result under this key. A non-empty cached list is shown directly
        // and the prompt hidden, so no new scan is needed.
        List<File> fileList = (List<File>) MemoryCache.getInstance().get(BookConstants.SCANNED_FILES_KEY);
        if(fileList != null && fileList.size() > 0){
            scanLayout.setVisibility(View.GONE);
            adapter.setFiles(fileList);
        }
        adapter.setOnItemClickListener(this);
    }

    /**
     * 查询手机里txt文件
     */
    private List<File> scanTxtFiles() {
        // Asks the external MediaStore files table for the DATA path column where the path matches
        // LIKE '%.txt', newest modified first.
        Uri fileUri = Uri.parse("content://media/external/file");
        Cursor cursor = getActivity().getContentResolver().query(fileUri,
                new String[]{MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.DATA + " like ?", new String[]{"%.txt"}, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        List<File> files = new ArrayList<>();
        if (cursor != null) {
            try {
                String packageName =  getActivity().getPackageName();
                while (cursor.moveToNext()) {
                    // A failing row is logged and skipped, so one bad entry does not end the scan.
                    try {
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        File file = new File(filePath);
                        // The size is read from disk. File.length gives 0 for a file that no
                        // longer exists, so stale MediaStore rows also fall out here.
                        if(file.length() >= 1048576L){//文件必须不小于1M
                            // Any path containing the app's package name is skipped.
                            if(!filePath.contains(packageName)){
                                files.add(file);
                            }
                        }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Errors inside the loop are caught above, so the cursor is closed here in every case
        // where it was opened.
        if(cursor != null){
            cursor.close();
        }
        return files;
    }

    public void startScan(){
        // Runs on THREAD_POOL_EXECUTOR, so the query does not wait behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void,Void,List<File>>(){
            @Override
            protected List<File> doInBackground(Void... params) {
                return scanTxtFiles();
            }

            @Override
            protected void onPostExecute(List<File> files) {
                super.onPostExecute(files);
                try {
                    // Replaces the progress view shown in onPreExecute.
                    recyclerView.showRecycler();
                    if(files != null && files.size() != 0){
                        adapter.setFiles(files);
                        recyclerView.getRecyclerView().scrollToPosition(0);
                        // Only non-empty results are cached, so an empty scan leaves an earlier
                        // cached list in place.
                        MemoryCache.getInstance().put(BookConstants.SCANNED_FILES_KEY,files);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.showProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        View root = inflater.inflate(R.layout.fragment_smart_scan_layout, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        // Views must be bound first, because initScanList uses scanLayout and recyclerView.
        initScanList();
    }

    public void deselectFile(String absolutePath) {
        // Only removes the selection entry; removeFile takes the row out of the adapter.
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
        try {
            File file = adapter.getItem(position);
            // A tap toggles the file: the first tap adds it under its absolute path, the next one
            // removes it.
            if (selectedFiles.containsKey(file.getAbsolutePath())) {
                selectedFiles.remove(file.getAbsolutePath());
            } else {
                selectedFiles.put(file.getAbsolutePath(), file);
            }
            if (listener != null) {
                listener.onChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        // The prompt is hidden before the scan starts, and this class never shows it again.
        scanLayout.setVisibility(View.GONE);
        startScan();
    }
}
