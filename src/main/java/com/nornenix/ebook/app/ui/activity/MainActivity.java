/*
 * Hosts the bookshelf list and switches between it and the tab pages held as fragments. The
 * presenter loads and syncs shelf books and calls back through the BookshelfView methods.
 * showBooks keeps the latest list in shelfBooks, and fillShelf rebuilds the adapter from it,
 * adding one ad cell when that slot is enabled. The menu and bottom tabs are driven by pageOf and
 * screenOf, so tabs and menu entries with no target are hidden. Edit mode lets the user select
 * books, and the selection's collect ids go to the presenter for removal.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.ShelfTextAdLoader;
import com.nornenix.ebook.app.adapter.CollectBookAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bookshelf.sync.BookshelfSyncPresenter;
import com.nornenix.ebook.app.bookshelf.view.BookshelfView;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.ui.bookcity.BookCityFragment;
import com.sohu.cyan.android.sdk.activity.RepliesActivity;
import com.nornenix.ebook.app.ui.bookcity.DiscoverFragment;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the bookshelf and, under the bottom tabs, the pages that no other screen hosts.
 * Extra "type": 1001 shows the shelf, 1002 the book city. The shelf's menu switches list and grid,
 * edit mode (select, delete), the cloud shelf and day/night, and opens the screens nothing else
 * opens.
 */
public class MainActivity extends NoBackBaseActivity implements BookshelfView, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, RecyclerArrayAdapter.OnItemClickListener,
        RecyclerArrayAdapter.OnItemLongClickListener {

    /**
     * Shelf rows and the ad cell, laid out as a list or a grid depending on the layout mode.
     */
    private RecyclerView shelfList;
    private CollectBookAdapter adapter;
    /**
     * Loads, syncs and removes shelf books, and reports back through this screen's BookshelfView
     * methods.
     */
    private BookshelfSyncPresenter presenter;
    private View shelfLayout, editLayout;
    private Button deleteButton;
    private LoadingDialog progressDialog;
    /**
     * Null until onCreateOptionsMenu runs, so setSyncEnabled checks it first.
     */
    private Menu menu;
    /**
     * The last books the presenter sent, kept so a layout switch can rebuild the rows without
     * reloading them.
     */
    private List<CollectBook> shelfBooks = new ArrayList<>();
    /**
     * Text ad shown in the banner slot; it is cleared when closed and when the screen is
     * destroyed.
     */
    private final ShelfTextAdLoader textAd = new ShelfTextAdLoader();

    /** The page under a tab; a tab with none is hidden. One line joins a page. */
    private Class<? extends Fragment> pageOf(int tabId) {
        switch (tabId) {
            case R.id.main_tab_city: return BookCityFragment.class;
            case R.id.main_tab_rank: return TopRankFragment.class;
            case R.id.main_tab_discover: return DiscoverFragment.class;
            default:
                return null;
        }
    }

    /** The screen a menu entry opens; an entry with none is hidden. One line joins a screen. */
    private Class<? extends Activity> screenOf(int itemId) {
        switch (itemId) {
            case R.id.main_menu_login: return LoginActivity.class;
            case R.id.main_menu_booklist: return MyBookListActivity.class;
            case R.id.main_menu_comments: return RepliesActivity.class;
            case R.id.main_menu_import: return ImportFileActivity.class;
            case R.id.main_menu_wifi: return WifiBookActivity.class;
            case R.id.main_menu_downloads: return DownloadManagerActivity.class;
            case R.id.main_menu_history: return MyFootprintActivity.class;
            case R.id.main_menu_settings: return SetActivity.class;
            case R.id.main_menu_reserved_one: return ReservedOneActivity.class;
            case R.id.main_menu_reserved_two: return ReservedTwoActivity.class;
            case R.id.main_menu_reserved_three: return ReservedThreeActivity.class;
            case R.id.main_menu_reserved_four: return ReservedFourActivity.class;
            case R.id.main_menu_reserved_five: return ReservedFiveActivity.class;
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before the layout is inflated, so whatever it changes
        // is in place when the views are built.
        SampleApplicationLike.getAppClient().refreshResources(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        shelfLayout = findViewById(R.id.main_bookshelf_layout);
        editLayout = findViewById(R.id.main_edit_layout);
        deleteButton = findViewById(R.id.main_delete_bt);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.main_select_all_bt).setOnClickListener(this);
        findViewById(R.id.main_cancel_bt).setOnClickListener(this);
        shelfList = findViewById(R.id.main_bookshelf_recyclerview);
        adapter = new CollectBookAdapter(this, R.layout.include_book_shelf_list, true);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // Replaces the adapter's starting list layout with the saved mode. It also fills the rows,
        // which at this point hold only the ad cell, if any, because shelfBooks is still empty.
        applyLayout();
        shelfList.setAdapter(adapter);
        final View adView = findViewById(R.id.adview_layout);
        if (AdConfig.getInstance().isBannerShelfEnabled()) {
            adView.setVisibility(View.VISIBLE);
            // Closing the ad records bannerShelfClosed in AdConfig, clears the loader and hides
            // the slot.
            textAd.showTextAd(adView, this, AdConfig.getInstance().getShelfTxtLink(), new AdConfig.CloseListener() {
                @Override
                public void onClose(int type) {
                    AdConfig.getInstance().bannerShelfClosed = true;
                    textAd.clear();
                    adView.setVisibility(View.GONE);
                }
            });
        }

        RadioGroup tabs = findViewById(R.id.main_tab_group);
        // The loop starts at 1, so the first child tab always stays visible. Every later tab is
        // hidden when pageOf gives it no page.
        for (int i = 1; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setVisibility(pageOf(tab.getId()) == null ? View.GONE : View.VISIBLE);
        }
        tabs.setOnCheckedChangeListener(this);
        // Any value other than 1002, including a missing extra, selects the shelf tab. The
        // listener is already set, so this selection runs onCheckedChanged.
        int type = getIntent().getIntExtra("type", 1001);
        ((RadioButton) findViewById(type == 1002 ? R.id.main_tab_city : R.id.main_tab_shelf)).setChecked(true);

        presenter = new BookshelfSyncPresenter(this);
        // Shows the stored books first, then starts a sync. The menu's sync entry calls the same
        // method with true instead of false.
        presenter.showCollectBooks();
        presenter.syncShelf(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int tabId) {
        Class<? extends Fragment> page = pageOf(tabId);
        shelfLayout.setVisibility(page == null ? View.VISIBLE : View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Hides every fragment first, so at most the chosen page is left visible; the shelf tab
        // ends with all of them hidden.
        for (Fragment fragment : fm.getFragments()) {
            transaction.hide(fragment);
        }
        if (page != null) {
            // Each page is tagged with its class name. It is created on the first visit and only
            // shown again after that, so its state survives tab switches.
            Fragment fragment = fm.findFragmentByTag(page.getName());
            if (fragment == null) {
                transaction.add(R.id.main_page_layout, Fragment.instantiate(this, page.getName()), page.getName());
            } else {
                transaction.show(fragment);
            }
        }
        // Unlike commit, this does not throw if the activity's state was already saved, but the
        // change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /** Layout mode 0 is the list, 2 the grid. */
    private void applyLayout() {
        // Any mode other than 0 is laid out as a grid of 3 columns.
        boolean list = BookshelfManager.getInstance().getLayoutMode() == 0;
        adapter.setLayout(list ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_grid, list);
        shelfList.setLayoutManager(list ? new LinearLayoutManager(this) : new GridLayoutManager(this, 3));
        fillShelf();
    }

    /** The books, then the shelf's ad cell: a row of the shelf native slot, or a cell of the cover slot. */
    private void fillShelf() {
        // Rebuilds all rows. The ad cell is a CollectBook whose collectId is the list or grid ad
        // id, added after the books.
        adapter.clear();
        adapter.addAll(shelfBooks);
        boolean list = BookshelfManager.getInstance().getLayoutMode() == 0;
        if (list ? AdConfig.getInstance().isShelfNativeEnabled() : AdConfig.getInstance().isCoverEnabled()) {
            CollectBook ad = new CollectBook();
            ad.setCollectId(list ? BookConstants.LIST_AD_ID : BookConstants.GRID_AD_ID);
            adapter.add(ad);
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.main_menu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        // Only items in the screens group are checked; entries whose screenOf is null are hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == R.id.main_menu_screens) {
                item.setVisible(screenOf(item.getItemId()) != null);
            }
        }
        // The check mark on the night entry follows the app's current night flag each time the
        // menu is built.
        menu.findItem(R.id.main_menu_night).setChecked(SampleApplicationLike.getAppClient().isNight());
        return true;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_layout:
                // Toggles between 0 and 2; any other stored mode becomes 0.
                BookshelfManager.getInstance().setLayoutMode(BookshelfManager.getInstance().getLayoutMode() == 0 ? 2 : 0);
                applyLayout();
                break;
            case R.id.main_menu_edit:
                setEditMode(true);
                break;
            case R.id.main_menu_sync:
                presenter.syncShelf(true);
                break;
            case R.id.main_menu_upload:
                presenter.uploadReadBooks();
                break;
            case R.id.main_menu_download:
                presenter.downloadAllChapters();
                break;
            case R.id.main_menu_night:
                SampleApplicationLike appClient = SampleApplicationLike.getAppClient();
                // Flips the night flag, opens ChangeNightModeActivity, then refreshes this
                // screen's resources.
                appClient.setNight(!appClient.isNight());
                AppNavigator.getInstance().startActivity(this, new Intent(this, ChangeNightModeActivity.class));
                appClient.refreshResources(this);
                break;
            default:
                // Every entry not handled above opens its screen if it has one, and does nothing
                // otherwise.
                Class<? extends Activity> screen = screenOf(item.getItemId());
                if (screen != null) {
                    AppNavigator.getInstance().startActivity(this, new Intent(this, screen));
                }
        }
    }

    private void setEditMode(boolean edit) {
        adapter.setEditMode(edit);
        editLayout.setVisibility(edit ? View.VISIBLE : View.GONE);
        // Entering or leaving edit mode resets the delete label to 0 selected.
        showSelectedCount(0);
    }

    private void showSelectedCount(int count) {
        deleteButton.setText(getString(R.string.main_delete_batch, String.valueOf(count)));
    }

    @Override
    public void onItemClick(int position) {
        CollectBook book = adapter.getItem(position);
        // Clicks on the ad cell, in either layout, are ignored here.
        if (BookConstants.LIST_AD_ID.equals(book.getCollectId()) || BookConstants.GRID_AD_ID.equals(book.getCollectId())) {
            return; // the ad cell handles its own clicks
        }
        if (adapter.isEditMode()) {
            // toggleSelection returns the new selection count, which becomes the delete button's
            // label.
            showSelectedCount(adapter.toggleSelection(position));
        } else if (TextUtils.isEmpty(book.getFirstChapterId())) {
            // A book with no chapter known yet opens its detail page, which finds them.
            Book detail = new Book();
            detail.setId(book.getCollectId());
            AppNavigator.getInstance().startActivity(this, new Intent(this, BookDetailActivity.class).putExtra("book", detail));
        } else {
            AppNavigator.getInstance().startActivity(this, new Intent(this, BookReadActivity.class).putExtra("collectBook", book));
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press enters edit mode if needed and then acts as a click, so the pressed book is
        // toggled into the selection. On the ad cell it only enters edit mode.
        if (!adapter.isEditMode()) {
            setEditMode(true);
        }
        onItemClick(position);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_select_all_bt:
                showSelectedCount(adapter.selectAll());
                break;
            case R.id.main_cancel_bt:
                setEditMode(false);
                break;
            case R.id.main_delete_bt:
                final List<CollectBook> books = adapter.getSelectedBooks();
                // With nothing selected, the delete button does nothing and no dialog appears.
                if (books.isEmpty()) {
                    return;
                }
                // The confirm text reuses the delete label with the count and a question mark
                // added.
                showTipDialog(this, getString(R.string.main_delete_batch, String.valueOf(books.size())) + "?", new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Removal is by collectId. Edit mode then ends and the shelf is reloaded
                        // from the presenter.
                        String[] ids = new String[books.size()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = books.get(i).getCollectId();
                        }
                        presenter.removeBooks(ids);
                        setEditMode(false);
                        presenter.showCollectBooks();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first; only a second back press reaches the default handling.
        if (adapter.isEditMode()) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        // Any other event name is ignored here.
        if ("refresh_shelf_book".equals(paramHolder.getName())) {
            presenter.showCollectBooks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad lifecycle follows the activity: paused in onPause, resumed in onResume, and
        // destroyed in onDestroy before super.onDestroy.
        adapter.pauseAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.resumeAds();
    }

    @Override
    protected void onDestroy() {
        adapter.destroyAds();
        textAd.clear();
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showProgress(String message) {
        // Creates a new dialog each time and keeps only the latest one, which is the one
        // hideProgress dismisses. It touches the dialog directly, so it has to be called on the
        // main thread.
        progressDialog = LoadingDialog.create(this, true).setMessage(message);
        progressDialog.show();
    }

    @Override
    public void updateProgress(final String message) {
        // Posts to the UI thread so the presenter can report progress from any thread. It does
        // nothing if no dialog was ever shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(MainActivity.this, message);
            }
        });
    }

    @Override
    public void showBooks(List<CollectBook> books) {
        // Keeps the new list as the shelf's source, then rebuilds the rows with the ad cell added.
        shelfBooks = books;
        fillShelf();
    }

    @Override
    public void setSyncEnabled(boolean enabled) {
        // Calls that arrive before the menu exists are dropped.
        if (menu != null) {
            menu.findItem(R.id.main_menu_sync).setEnabled(enabled);
        }
    }
}
