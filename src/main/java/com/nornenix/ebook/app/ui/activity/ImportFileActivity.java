/*
 * Lets the user pick local book files in two tabs, a smart scan list and a directory browser, and
 * adds the chosen files to the bookshelf. Both fragments get tabChangeListener, so their selection
 * counts drive the import button text. The button collects the selected files of the current tab
 * only and hands them to importBooks. importBooks builds CollectBook records with newLocalBook on
 * a background AsyncTask, then on the main thread adds them through CollectRepository and removes
 * the imported files from both fragments. shelfDirty records that an import ran, so onDestroy
 * posts refresh_shelf_book on EventBus.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.bookshelf.model.CollectRepository;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.bookcity.FilePickerFragment;
import com.nornenix.ebook.app.ui.bookcity.SmartScanFragment;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.time.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 导入文件
 */
public class ImportFileActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView importButton;

    private TabPagerAdapter pagerAdapter;
    private String[] tabTitles;
    private List<Fragment> fragments = new ArrayList<>();
    private SmartScanFragment smartScanFragment;

    private FilePickerFragment phoneDirectoryFragment;

    private CollectRepository shelfHelper;
    /**
     * Set as soon as an import starts, even if nothing ends up on the shelf.
     */
    private boolean shelfDirty;

    @Override
    protected int getToolBarMenuView() {
        // This menu's search item is hidden in onPrepareOptionsMenu, and its scan item is handled
        // in onItemMenuSelected.
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);

        initViews();
        // initFragments needs the tabLayout and viewPager set by initViews.
        initFragments();
    }

    public interface TabChangeListener {
        public void onChanged();
    }

    /**
     * Handed to both fragments. It refreshes the button for the selected tab, whichever fragment
     * reported.
     */
    private TabChangeListener tabChangeListener = new TabChangeListener() {
        @Override
        public void onChanged() {
            updateImportButton(tabLayout.getSelectedTabPosition());
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when an import ran is the shelf told to reload, after the activity is gone.
        if(shelfDirty) {
            ParamHolder paramHolder = new ParamHolder();
            paramHolder.setName("refresh_shelf_book");
            EventBus.getDefault().post(paramHolder);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        initTopBarOnlyTitle(R.id.scan_file_actionbar,R.string.import_book_title_txt);

        importButton = findViewById(R.id.scan_file_import_bt);
        tabLayout = findViewById(R.id.scan_file_tablayout);
        viewPager = findViewById(R.id.scan_file_viewpager);
        // A limit of 2 with two pages keeps both fragments alive, so their selections survive tab
        // switches and both can be updated after an import.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recounts for the new tab and rebuilds the menu, because the scan item is shown
                // only on tab 0.
                updateImportButton(position);
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        importButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // Only the selected tab's files are imported, and the LinkedHashMap keeps the
                // order the fragment returned them in. Nothing happens when no file is selected.
                LinkedHashMap<String, File> files = new LinkedHashMap<>();
                if (tabLayout.getSelectedTabPosition() == 0) {
                    files.putAll(smartScanFragment.getSelectedFiles());
                } else {
                    files.putAll(phoneDirectoryFragment.getSelectedFiles());
                }

                if (files.size() > 0) {
                    importBooks(files);
                }
            }
        });
    }

    /**
     * 更新导入按钮
     * @param position 当前页位置
     */
    private void updateImportButton(int position) {
        // Positions other than 0 and 1, or a fragment not yet created, count as 0.
        int size = 0;
        switch (position) {
            case 0:
                if (smartScanFragment != null) {
                    size = smartScanFragment.getSelectedCount();
                }
                break;
            case 1:
                if (phoneDirectoryFragment != null) {
                    size = phoneDirectoryFragment.getSelectedCount();
                }
                break;
        }

        // A count of zero gives the label with an empty suffix and a gray background. For example,
        // 3 selected files give the suffix "( 3)" and the active background.
        if (size == 0) {
            importButton.setText(ResourceUtils.getString(ImportFileActivity.this, R.string.import_book_imported_count_txt, ""));
            importButton.setBackgroundResource(R.drawable.shape_gray_bg);
        } else {
            importButton.setText(ResourceUtils.getString(ImportFileActivity.this, R.string.import_book_imported_count_txt, "(" + " " + size + ")"));
            importButton.setBackgroundResource(R.drawable.selector_register_bg);
        }
    }

    /**
     * A shelf entry for a local file (file type 1, "本地导入"); the Wi-Fi transfer shelves its books
     * the same way.
     */
    public static CollectBook newLocalBook(File file) {
        // The id is the hash code of the file path as a decimal string, so importing the same path
        // again yields the same id.
        CollectBook collectBook = new CollectBook();
        collectBook.setCollectId(String.valueOf(file.getPath().hashCode()));
        String bookName = file.getName();
        try {
            // Drops the extension, so novel.txt becomes novel. With no dot, lastIndexOf gives -1,
            // substring throws, and the catch keeps the whole name; a name like .txt becomes
            // empty.
            bookName = bookName.substring(0, bookName.lastIndexOf("."));
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        collectBook.setName(bookName);
        // 设置默认值
        collectBook.setReadChapterId("");
        collectBook.setReadChapterName("");
        collectBook.setReadPage(1);
        // The icon field holds the absolute path, and importBooks later uses it as the key to
        // deselect and remove the file in both fragments.
        collectBook.setIcon(file.getAbsolutePath());
        collectBook.setLastCapterName("");
        collectBook.setLastCapterId("");
        // A non-empty first chapter id makes DownloadManagerActivity open such a book in the
        // reader rather than on the detail page.
        collectBook.setFirstChapterId("0");
        collectBook.setLastUpdateTime(TimeFormatter.formatNow());
        collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
        collectBook.setStickTime("");
        collectBook.setNew(false);
        collectBook.setAuthor("");
        collectBook.setDesc("");
        collectBook.setBookType("本地导入");
        collectBook.setLoginName("");
        collectBook.setFileType(1);
        return collectBook;
    }

    private void importBooks(final LinkedHashMap<String, File> books) {
        shelfDirty = true;
        new AsyncTask<Void, Void, LinkedList<CollectBook>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected LinkedList<CollectBook> doInBackground(Void... args) {
                LinkedList<CollectBook> collectBooks = new LinkedList<>();
                for (Map.Entry<String, File> map : books.entrySet()) {
                    try {
                        File file = map.getValue();
                        // Files deleted since they were selected are skipped, and any other
                        // failure drops just that file.
                        if (!file.exists()) {
                            continue;
                        }
                        CollectBook collectBook = newLocalBook(file);
                        collectBooks.add(collectBook);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return collectBooks;
            }

            @Override
            protected void onPostExecute(final LinkedList<CollectBook> collectBooks) {
                super.onPostExecute(collectBooks);
                if (collectBooks != null) {
                    for (CollectBook collectBook : collectBooks) {
                        // 导入书籍
                        if(shelfHelper.addToShelf(ImportFileActivity.this,collectBook)) {
                            break;  // 需要验证提示
                        }

                        if (smartScanFragment != null) {
                            smartScanFragment.deselectFile(collectBook.getIcon());
                            smartScanFragment.removeFile(collectBook.getIcon());
                        }
                        if (phoneDirectoryFragment != null) {
                            phoneDirectoryFragment.deselectFile(collectBook.getIcon());
                            phoneDirectoryFragment.removeFile(collectBook.getIcon());
                        }
                    }
                    // Both lists are refreshed and the button recounted after the loop, even when
                    // it stopped early.
                    if (smartScanFragment != null)
                        smartScanFragment.refresh();
                    if (phoneDirectoryFragment != null)
                        phoneDirectoryFragment.refresh();
                    updateImportButton(tabLayout.getSelectedTabPosition());
                }
                // Hidden after the loop whatever the result.
                hideLoading();
            }
        }.execute();
    }

    /**
     * 初始化Fragment
     */
    private void initFragments() {
        tabTitles = new String[]{ResourceUtils.getString(ImportFileActivity.this, R.string.import_book_smart_scan_txt),
                ResourceUtils.getString(ImportFileActivity.this, R.string.import_book_phone_directory_txt)};
        smartScanFragment = new SmartScanFragment();
        smartScanFragment.setListener(tabChangeListener);
        phoneDirectoryFragment = new FilePickerFragment();
        phoneDirectoryFragment.setListener(tabChangeListener);
        fragments.add(smartScanFragment);
        fragments.add(phoneDirectoryFragment);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragments);
        viewPager.setAdapter(pagerAdapter);
        // 关联ViewPager
        tabLayout.setupWithViewPager(viewPager);

        // 增加适配器
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Created here, so importBooks relies on initFragments having run.
        shelfHelper = new CollectRepository();
        // Sets the initial button text and background before any file is selected.
        updateImportButton(tabLayout.getSelectedTabPosition());
    }


    @Override
    protected void onEventCallback(ParamHolder paramHolder) {

    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt: // 扫描
                if (smartScanFragment != null) {
                    // Removing SMART_SCAN_TIP hides the scan item the next time the menu is
                    // prepared.
                    MemoryCache.getInstance().remove(BookConstants.SMART_SCAN_TIP);
                    smartScanFragment.startScan();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 隐藏不需要的菜单
        MenuItem searchItem =menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        MenuItem copyItem = menu.findItem(R.id.search_activity_toolbar_search_bt);
        // The scan item appears only on the smart scan tab, and only while SMART_SCAN_TIP is in
        // MemoryCache.
        if(viewPager.getCurrentItem() == 0 && MemoryCache.getInstance().contains(BookConstants.SMART_SCAN_TIP)) {
            copyItem.setTitle(ResourceUtils.getString(ImportFileActivity.this, R.string.import_book_scan_txt));
            copyItem.setVisible(true);
        }else{
            copyItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private LoadingDialog loadingDialog;

    //显示Loading
    private void showLoading() {
        try {
            // Created once and reused for later imports; failures while showing it are only
            // logged.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //隐藏Loading
    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
