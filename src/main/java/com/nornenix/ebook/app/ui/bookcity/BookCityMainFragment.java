/*
 * Shows the book city home screen: a paged strip of top books, a grid of sorted book rows, an
 * image banner and several ad slots. A pull-to-refresh starts the presenter's book and banner
 * loads, and the presenter answers through showBooks, showAds and onLoadFailed. showBooks sorts
 * books by category title inside a FifoTaskScheduler task, tags each with a category type that the
 * grid's span lookup and click handlers read, and posts the view updates to the main looper.
 * onActivityCreated must run initViews before initAdapter, because initAdapter attaches the
 * adapter to views found there and then starts the first refresh. Banner autoplay and ad timers
 * follow onStart, onStop and onDestroy.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.adapter.BookCityMainAdapter;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BannerImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bookshelf.sync.HomeRecommendPresenter;
import com.nornenix.ebook.app.bookshelf.view.BookCityRankView;
import com.nornenix.ebook.app.config.AppActions;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.utils.BookConstants;
import com.nornenix.ebook.app.utils.DebouncedClickListener;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.PageIndicatorView;
import com.nornenix.ebook.app.widget.WrapContentHeightViewPager;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookCityMainFragment
    extends BaseFragment
    implements BookCityRankView {

  private RecyclerView mainRecyclerView;
  private BookCityMainAdapter mainAdapter;

  private PtrClassicFrameLayout refreshLayout;
  private HomeRecommendPresenter presenter;

  private ScrollView scrollView;

  private RelativeLayout bannerLayout;
  private Banner banner;
  private PageIndicatorView bannerIndicator;
  private List<AdItem> bannerItems;

  private PageIndicatorView pageIndicator;
  private WrapContentHeightViewPager pageViewPager;
  private PagerAdapter pageAdapter;
  private PageChangeListener pageChangeListener;
  private TextView titleText;
  private LoadingView loadingView;

  /**
   * Set true only by showBooks after a successful bind or by onLoadFailed, and cleared when a
   * refresh begins, so isIdle stays false while a load is in flight.
   */
  private boolean dataLoaded;

  private BannerAdManager adHelper;
  private View adView;

  /**
   * Placeholder row of category type 6 that stands for the in-list ad; null when that ad is
   * disabled or has been closed, and showBooks inserts it only when non-null.
   */
  private Book adBook;
  private RecyclerView nativeRecyclerView;
  private NativeAdListAdapter nativeAdAdapter;

  /**
   * Called from the scheduler task, so the pager work is posted to the main looper. The first book
   * only supplies the heading and is removed from the caller's list; the rest fill pages of three.
   * For example, 9 books leave 8, and 8 / 3 = 2 with remainder 2 gives 3 pages. An empty list
   * makes get(0) throw, which the outer catch swallows, leaving the previous pages in place.
   */
  private void bindCategoryPages(final List<Book> books) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          final Book book = books.get(0);
          titleText.setText(book.getCategoryTitle());

          books.remove(0);
          int size = books.size();
          int perSize = 3;

          int pageCount = size / perSize;
          if (size % perSize != 0) {
            pageCount++;
          }
          try {
            // init pager
            pageViewPager.setOffscreenPageLimit(pageCount);
            pageIndicator.setPageCount(pageCount);
            // The old listener is dropped before the new one is added, so repeated refreshes do
            // not stack indicator updates. On the first call the field is still null.
            pageViewPager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = new PageChangeListener(pageIndicator);
            pageViewPager.addOnPageChangeListener(pageChangeListener);
            // splitIntoPages receives the page count computed above, and each list it returns
            // becomes one page of BookPagerAdapter.
            pageAdapter = new BookPagerAdapter(ResourceUtils.splitIntoPages(books, pageCount));
            pageViewPager.setAdapter(pageAdapter);

          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

  }

  @Override
  public void showBooks(final List<Book> books) {
    // The activity is read once here and reused for every string lookup inside the task.
    final Activity activity = getActivity();
    // Every view change made from this task is posted to the main looper rather than applied
    // directly.
    FifoTaskScheduler.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        // init key categoris
        List<Book> topBooks = new ArrayList<>();
        List<Book> newBooks = new ArrayList<>();
        final List<Book> cityBooks = new ArrayList<>();
        List<Book> serialBooks = new ArrayList<>();
        Book cityBook = null;
        List<Book> allBooks = new ArrayList<>();

        // Books are bucketed by comparing their category title with localized strings, and titles
        // that match none are dropped. Each cap is checked before the add, so it admits one more
        // than its number: at most 6 new, 5 city, 8 serial and 7 finished books. Top books are
        // unbounded.
        for (Book book : books) {
          String categoryTitle = book.getCategoryTitle();
          if (ResourceUtils.getString(activity, R.string.blockbuster_recommended_txt).equals(categoryTitle)) {
            topBooks.add(book);
          }
          else if (ResourceUtils.getString(activity, R.string.hot_new_book_txt).equals(categoryTitle)) {
            // Sizes 0 through 5 pass this check, so a sixth book is still added before later ones
            // are skipped.
            if (newBooks.size() > 5) {
              continue;
            }
            newBooks.add(book);
          }
          else if (ResourceUtils.getString(activity, R.string.category_tab_city_book_txt).equals(categoryTitle)) {
            if (cityBooks.size() > 4) {
              continue;
            }
            cityBooks.add(book);
          }
          else if (ResourceUtils.getString(activity, R.string.popular_serial_txt).equals(categoryTitle)) {
            if (serialBooks.size() > 7) {
              continue;
            }
            serialBooks.add(book);
          }
          else if (ResourceUtils.getString(activity, R.string.booklist_city_book_txt).equals(categoryTitle)) {
            // Only one book of this category is kept; a later one overwrites an earlier one.
            cityBook = book;
          }
          else if (ResourceUtils.getString(activity, R.string.finish_good_book_txt).equals(categoryTitle)) {
            if (allBooks.size() > 6) {
              continue;
            }
            allBooks.add(book);
          }
        }
        // bindCategoryPages removes the first of these books and builds the paged strip from the
        // rest.
        bindCategoryPages(topBooks);

        // mark category types of the new books
        int n = 0;
        for (Book book : newBooks) {
          n++;
          if (n == 1) {
            book.setCategoryType(1);
          }
          else if (n == 2 || n == 3) {
            book.setCategoryType(3);
          }
          else {
            book.setCategoryType(2);
          }
        }

        // A blank type-4 row marks where the city books appear. Those books go to the adapter
        // through setBooks, not into the row list.
        Book book18 = null;
        if (cityBooks.size() > 0) {
          book18 = new Book();
          book18.setCategoryType(4);
        }

        // mark hot serial books
        n = 0;
        for (Book book : serialBooks) {
          n++;
          if (n == 1) {
            book.setCategoryType(1);
          }
          else if (n == 2) {
            book.setCategoryType(3);
          }
          else {
            book.setCategoryType(2);
          }
        }

        // A blank type-5 row marks the book list section. The matching book itself is passed to
        // the adapter as the header book.
        Book cityWeekBook = null;
        if (cityBook != null) {
          cityWeekBook = new Book();
          cityWeekBook.setCategoryType(5);
        }

        // mark finished books
        n = 0;
        for (Book book : allBooks) {
          n++;
          if (n == 1) {
            book.setCategoryType(1);
          }
          else {
            book.setCategoryType(2);
          }
        }

        // set data
        final List<Book> datas = new ArrayList<>();
        datas.addAll(newBooks);
        if (book18 != null) {
          datas.add(book18);
        }
        datas.addAll(serialBooks);
        // add ad
        if (adBook != null) {
          datas.add(adBook);
        }
        // add book list
        if (cityWeekBook != null) {
          datas.add(cityWeekBook);
        }
        datas.addAll(allBooks);

        // Copied to a final local so the posted runnable can capture it.
        final Book headerBook = cityBook;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              // These setters are skipped when their data is absent, so the adapter keeps whatever
              // city books or header it held from an earlier load.
              if (cityBooks.size() > 0) {
                mainAdapter.setBooks(cityBooks);
              }
              if (headerBook != null) {
                mainAdapter.setHeaderBook(headerBook);
              }
              // Clearing before addAll replaces the rows rather than appending, and onLoadSuccess
              // ends the pull-to-refresh header before the fragment reports itself loaded.
              mainAdapter.clear();
              mainAdapter.addAll(datas);
              mainAdapter.notifyDataSetChanged();
              onLoadSuccess();
              dataLoaded = true;
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    });
  }

  @Override
  public void showAds(List<AdItem> items) {
    // The field is replaced even with a null or empty list, but in that case the banner views and
    // images are left as they were.
    bannerItems = items;
    if (bannerItems != null && bannerItems.size() > 0) {
      if (bannerLayout.getVisibility() != View.VISIBLE) {
        bannerLayout.setVisibility(View.VISIBLE);
      }
      if (banner.getVisibility() != View.VISIBLE) {
        banner.setVisibility(View.VISIBLE);
      }
      setupBanner();
    }
  }

  @Override
  protected void onEventCallback(ParamHolder ph) {

  }

  @Override
  public Context getActivityContext() {
    // Fragment.getActivity returns null once the fragment is detached, so presenter callers
    // receive null then.
    return getActivity();
  }

  @Override
  public void showLoading() {
    if (loadingView != null) {
      loadingView.setType(LoadingView.LoadingState.loading);
    }
  }

  @Override
  public void onLoadFailed() {
    // A failure also ends the refresh and sets dataLoaded, so isIdle can turn true without any
    // books shown.
    if (refreshLayout != null) {
      refreshLayout.refreshComplete();
    }
    if (loadingView != null) {
      loadingView.setType(LoadingView.LoadingState.failed);
    }
    dataLoaded = true;
  }

  /**
   * Does not touch dataLoaded; showBooks sets it right after calling this.
   */
  public void onLoadSuccess() {
    if (refreshLayout != null) {
      refreshLayout.refreshComplete();
    }
    if (loadingView != null) {
      loadingView.setType(LoadingView.LoadingState.success);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initViews fills the fields that initAdapter and both ad setups use, so this order must hold.
    initViews();
    initAdapter();
    showFeedAd();
    showNativeAds();
  }

  /**
   * Must only be called after onActivityCreated, since refreshLayout is assigned in initViews.
   */
  public boolean isIdle() {
    return dataLoaded && !refreshLayout.isRefreshing();
  }

  public void startRefresh() {
    // autoRefresh shows the header and calls the PtrHandler's onRefreshBegin, which starts both
    // presenter loads.
    refreshLayout.autoRefresh();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_book_city_main, container, false);
  }

  /**
   * Every lookup goes through getView(), so this runs only after onCreateView has inflated the
   * layout.
   */
  private void initViews() {
    refreshLayout = getView().findViewById(R.id.fragment_book_city_main_layout);
    refreshLayout.setLastUpdateTimeRelateObject(this);
    refreshLayout.disableWhenHorizontalMove(true);
    scrollView = getView().findViewById(R.id.fragment_book_city_main_scrollview);

    mainRecyclerView = getView().findViewById(R.id.fragment_city_main_recyclerview);
    // Three spans: a type-2 book takes one span and any other type takes the whole row. The cast
    // assumes every adapter item is a Book.
    final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        Object item = mainAdapter.getItem(position);
        Book book = (Book) item;

        if (book.getCategoryType() == 2) {
          return 1;
        }
        else {
          return layoutManager.getSpanCount();
        }
      }
    });
    layoutManager.setSmoothScrollbarEnabled(true);
    layoutManager.setAutoMeasureEnabled(true);
    mainRecyclerView.setLayoutManager(layoutManager);
    mainRecyclerView.setHasFixedSize(true);
    // Nested scrolling is off so the grid scrolls with the enclosing ScrollView, which is the view
    // checkCanDoRefresh tests.
    mainRecyclerView.setNestedScrollingEnabled(false);

    // banners views
    bannerIndicator = getView().findViewById(R.id.fragment_city_banner_indicator);
    bannerLayout = getView().findViewById(R.id.fragment_city_banner_layout);
    // init banner
    banner = getView().findViewById(R.id.fragment_city_banner);
    banner.setBannerStyle(5);
    banner.setIndicatorGravity(7);
    banner.isAutoPlay(true);
    // The banner advances every 5000 ms while autoplay runs; setPageVisible starts and stops it.
    banner.setDelayTime(5000);

    banner.setOnBannerListener(new OnBannerListener() {

      @Override
      public void OnBannerClick(int position) {
        try {
          // The position indexes bannerItems, which showAds replaces on each call. Types other
          // than "ad", "book" and "booklist" are ignored.
          AdItem book = bannerItems.get(position);
          if (book != null) {
            String category = book.getAdType();
            // getAdUnitId carries what each type opens: the browser target for "ad", a book id for
            // "book" and a list id for "booklist".
            if ("ad".equals(category)) {
              ResourceUtils.openInBrowser(getActivity(), book.getAdUnitId());
            }
            else if ("book".equals(category)) {
              Book bookItem = new Book();
              bookItem.setId(book.getAdUnitId());

              Intent intent = new Intent(getActivity(), BookDetailActivity.class);
              intent.putExtra("book", bookItem);
              AppNavigator.getInstance().startActivity(getActivity(), intent);

            }
            else if ("booklist".equals(category)) {
              Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
              BookElement bookElement = new BookElement();
              bookElement.setListId(book.getAdUnitId());
              intent.putExtra("bookElement", bookElement);
              AppNavigator.getInstance().startActivity(getActivity(), intent);
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    // Container for the home banner ad; it stays hidden unless showFeedAd's setup succeeds.
    adView = getView().findViewById(R.id.adview_layout);

    // page views
    pageIndicator = getView().findViewById(R.id.fragment_city_main_page_indicator);
    pageViewPager = getView().findViewById(R.id.fragment_city_main_page_viewPager);
    titleText = getView().findViewById(R.id.item_simple_book_title_title_txt);

    // This "more" link sits beside the paged strip's heading; openRank maps its id to the
    // recommend ranking.
    getView().findViewById(R.id.item_simple_book_view_more).setOnClickListener(tabClickListener);

    loadingView = getView().findViewById(R.id.view_loadingview);
    // Reload repeats the first-load sequence. showNativeAds adds nothing if slots already exist,
    // while showFeedAd calls setup again on the existing helper.
    loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
      @Override
      public void onReload() {
        try {
          loadingView.setType(LoadingView.LoadingState.loading);
          presenter.loadBookCity();
          presenter.loadBanners();
          showFeedAd();
          showNativeAds();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    refreshLayout.setPtrHandler(new PtrHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        // Clearing the flag keeps isIdle false until showBooks or onLoadFailed finishes this load.
        // The null check covers a refresh that begins before initAdapter creates the presenter.
        dataLoaded = false;
        if (presenter != null) {
          presenter.loadBookCity();
          presenter.loadBanners();
        }
      }

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
        // The pull test checks the ScrollView rather than the passed content view, so a refresh
        // can start only when the scroll view is at its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, scrollView, header);
      }
    });

    getView().findViewById(R.id.item_book_city_tab_recommend_txt).setOnClickListener(tabClickListener);
    getView().findViewById(R.id.item_book_city_tab_collect_txt).setOnClickListener(tabClickListener);
    getView().findViewById(R.id.item_book_city_tab_grade_txt).setOnClickListener(tabClickListener);
    getView().findViewById(R.id.item_book_city_tab_hot_txt).setOnClickListener(tabClickListener);
    getView().findViewById(R.id.item_book_city_tab_over_txt).setOnClickListener(tabClickListener);

    // The ad row placeholder is created once here. onReload does not recreate it after the row has
    // been closed.
    if (AdConfig.getInstance().isBannerHome2Enabled()) {
      adBook = new Book();
      adBook.setCategoryType(6);
    }

    nativeRecyclerView = getView().findViewById(R.id.book_detail_native_recyclerView);
    nativeRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
    nativeRecyclerView.setHasFixedSize(true);
    nativeRecyclerView.setNestedScrollingEnabled(false);
  }

  private void initAdapter() {
    mainAdapter = new BookCityMainAdapter(getContext());
    mainRecyclerView.setAdapter(mainAdapter);

    // The presenter is created before startRefresh, so the refresh handler finds it non-null on
    // the first pull.
    presenter = new HomeRecommendPresenter(this);

    startRefresh();
    setAdapterListeners();
  }

  private void setAdapterListeners() {
    // Rows are matched by their name against the same localized category strings used in
    // showBooks. A row matching none of them does nothing.
    mainAdapter.setOnChildClickListener(R.id.item_simple_book_view_more, new BaseRecyclerAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(View parentView, View childView, Integer position) {
        try {
          Book book = (Book) mainAdapter.getItem(position);
          String title = book.getName();
          if (ResourceUtils.getString(getActivity(), R.string.blockbuster_recommended_txt).equals(title)) {
            // The row's "more" opens the ranking that its tab would open; the view keeps its id,
            // so a recycled row's "more" reports its new position.
            openRank(R.id.item_book_city_tab_recommend_txt);
          }
          else if (ResourceUtils.getString(getActivity(), R.string.hot_new_book_txt).equals(title)) {
            // new books
            String rankTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_new);
            // The shelf's gender selection picks the "man" or "lady" ranking; other branches get
            // the same choice inside openRank.
            String categoryType = BookshelfManager.getInstance().isMaleSelected() ? "man" : "lady";
            String categoryValue = "new";
            AppActions.openRankListWeek(getActivity(), rankTitle, categoryType, categoryValue);
          }
          else if (ResourceUtils.getString(getActivity(), R.string.popular_serial_txt).equals(title)) {
            openRank(R.id.item_book_city_tab_hot_txt);
          }
          else if (ResourceUtils.getString(getActivity(), R.string.finish_good_book_txt).equals(title)) {
            openRank(R.id.item_book_city_tab_over_txt);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    // ad close button
    mainAdapter.setOnChildClickListener(R.id.adview_close_bt, new BaseRecyclerAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(View parentView, View childView, Integer position) {
        try {
          // The closed flag is stored in AdConfig. The row is removed by identity, and adBook is
          // cleared so later calls to showBooks stop inserting it. The return value of
          // getDataCount is unused.
          AdConfig.getInstance().bannerHome2Closed = true;
          mainAdapter.getItems().remove(adBook);
          mainAdapter.notifyDataSetChanged();
          adBook = null;
          mainAdapter.getDataCount();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    mainAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        try {
          Book book = (Book) mainAdapter.getItem(position);
          // Type-1 rows are not opened; every other item opens the detail screen with the Book as
          // the "book" extra.
          if (book != null && book.getCategoryType() != 1) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", book);
            AppNavigator.getInstance().startActivity(getActivity(), intent);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Runs only when the home banner is enabled and its JSON config exists. The helper is created
   * once and reused; only when setup returns true is the view given full width, a height of
   * getAdPaddingPx, and made visible.
   */
  private void showFeedAd() {
    if (AdConfig.getInstance().isBannerHomeEnabled()) {
      JSONObject adConfig = AdConfig.getInstance().getBannerHome();
      if (adConfig != null) {
        if (adHelper == null) {
          adHelper = new BannerAdManager();
        }
        if (adHelper.setup(adView, getActivity(), adConfig, adStateListener)) {
          adView.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              AdConfig.getInstance().getAdPaddingPx()));
          adView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Slots are added only while the adapter is empty, so a reload does not duplicate them. Each
   * enabled flag adds one Book carrying a fixed id, up to three in total. The list layout is shown
   * and the adapter attached only if at least one slot was added.
   */
  private void showNativeAds() {
    // native ad
    if (nativeAdAdapter == null) {
      nativeAdAdapter = new NativeAdListAdapter(getActivity());
    }
    int nativeAdCount = nativeAdAdapter.getCount();
    if (nativeAdCount == 0) {
      if (AdConfig.getInstance().isBinfoLast1Enabled()) {
        Book book = new Book();
        book.setId(BookConstants.NATIVE_AD_FIRST_ID);
        nativeAdAdapter.add(book);
      }

      if (AdConfig.getInstance().isBinfoLast2Enabled()) {
        Book book = new Book();
        book.setId(BookConstants.NATIVE_AD_SECOND_ID);
        nativeAdAdapter.add(book);
      }

      if (AdConfig.getInstance().isBinfoLast3Enabled()) {
        Book book = new Book();
        book.setId(BookConstants.NATIVE_AD_THIRD_ID);
        nativeAdAdapter.add(book);
      }

      if (nativeAdAdapter.getCount() > 0) {
        getView().findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
        nativeRecyclerView.setAdapter(nativeAdAdapter);
      }
    }
  }

  /**
   * The clicked view's id selects the ranking in openRank; the tabs and the strip's "more" link
   * share this listener.
   */
  private DebouncedClickListener tabClickListener = new DebouncedClickListener() {
    @Override
    protected void onDebouncedClick(View v) {
      openRank(v.getId());
    }
  };

  /**
   * Unknown ids keep the defaults: the book_recommend_txt title with value "commend". For example,
   * the hot tab yields the rank_category_hot title with "hot", and the grade tab yields "vote".
   */
  private void openRank(int viewId) {
      // get book type
      int tabTxtRes = R.string.book_recommend_txt;
      String rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
      String categoryType = BookshelfManager.getInstance().isMaleSelected() ? "man" : "lady";
      String categoryValue = "commend";

      switch (viewId) {
        case R.id.item_book_city_tab_recommend_txt:
          tabTxtRes = R.string.rank_category_recommend;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "commend";
          break;
        case R.id.item_book_city_tab_collect_txt:
          tabTxtRes = R.string.rank_category_collect;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "collect";
          break;
        case R.id.item_book_city_tab_grade_txt:
          tabTxtRes = R.string.rank_category_grade;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "vote";
          break;
        case R.id.item_book_city_tab_over_txt:
          tabTxtRes = R.string.rank_category_finish;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "over";
          break;
        case R.id.item_book_city_tab_hot_txt:
          tabTxtRes = R.string.rank_category_hot;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "hot";
          break;
        // The strip's "more" link opens the same ranking as the recommend tab.
        case R.id.item_simple_book_view_more:
          tabTxtRes = R.string.rank_category_recommend;
          rankTitle = ResourceUtils.getString(getActivity(), tabTxtRes);
          categoryValue = "commend";
          break;
      }
      AppActions.openRankListWeek(getActivity(), rankTitle, categoryType, categoryValue);
  }

  private AdConfig.CloseListener adStateListener = new AdConfig.CloseListener() {
    @Override
    public void onClose(int position) {
      // Only position 41 is handled, and any other value is ignored. adHelper is destroyed but not
      // cleared, so onStart still calls resume on it and onDestroy calls destroy again.
      switch (position) {
        case 41:
          adView.setVisibility(View.GONE);
          AdConfig.getInstance().bannerHomeClosed = true;
          if (adHelper != null) {
            adHelper.destroy();
          }
          break;
      }
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the home banner helper together with the adapters' ad resources below.
    if (adHelper != null) {
      adHelper.destroy();
    }
    // The list's ad row and the native slots hold timers of their own.
    if (mainAdapter != null) {
      mainAdapter.destroyAd();
    }
    if (nativeAdAdapter != null) {
      nativeAdAdapter.destroyAd();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Banner autoplay and ad refreshing run only between onStart and onStop.
    setPageVisible(true);
    if (adHelper != null) {
      adHelper.resume();
    }
    if (nativeAdAdapter != null) {
      nativeAdAdapter.resumeAd();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    setPageVisible(false);

    if (adHelper != null) {
      adHelper.pause();
    }
    if (nativeAdAdapter != null) {
      nativeAdAdapter.pauseAd();
    }
  }

  /**
   * Null-checked so the call does nothing when made before initViews has found the banner.
   */
  public void setPageVisible(boolean isPlay) {
    if (banner != null) {
      if (isPlay) {
        banner.startAutoPlay();
      }
      else {
        banner.stopAutoPlay();
      }
    }
  }

  //////////////////////////////////////////////////////////////
  /////////////////////* BookPagerAdapter */////////////////////
  //////////////////////////////////////////////////////////////

  private class BookPagerAdapter
      extends PagerAdapter {
    /**
     * Every page view is built up front in the constructor. instantiateItem re-adds the prebuilt
     * view and destroyItem only detaches it, so a page keeps its list and adapter across swipes.
     */
    private List<View> pageViews;
    private List<List<Book>> pageBooks;

    /**
     * Each page is a three-column grid with its own BookCityMainAdapter. It has no span lookup, so
     * every book takes one cell. Clicks follow the main list's rule of skipping type 1.
     */
    public BookPagerAdapter(final List<List<Book>> pages) {
      pageViews = new ArrayList<>();
      pageBooks = pages;
      int size = pages.size();
      View view;
      for (int i = 0; i < size; i++) {
        // a page whose inflation fails stays null; a page failing after inflation is kept
        view = null;
        try {
          view = View.inflate(getActivity(), R.layout.item_recyclerview_view, null);
          RecyclerView recyclerView = view.findViewById(R.id.item_recyclerview);
          recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
          recyclerView.setHasFixedSize(true);
          recyclerView.setNestedScrollingEnabled(false);
          final BookCityMainAdapter adapter = new BookCityMainAdapter(getActivity());
          adapter.addAll(pages.get(i));
          recyclerView.setAdapter(adapter);

          adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
              try {
                Book book = (Book) adapter.getItem(position);
                if (book != null && book.getCategoryType() != 1) {
                  Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                  intent.putExtra("book", book);
                  AppNavigator.getInstance().startActivity(getActivity(), intent);
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        pageViews.add(view);
      }
    }

    @Override
    public int getCount() {
      // Counted from the book pages; pageViews holds one entry per page, so positions line up.
      return pageBooks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = pageViews.get(position);
      container.addView(view);
      return view;
    }
  }

  /**
   * Forwards the selected page index to an indicator. The paged strip and the banner each get
   * their own instance.
   */
  private class PageChangeListener implements ViewPager.OnPageChangeListener {

    private PageIndicatorView indicator;

    public PageChangeListener(PageIndicatorView indicatorView) {
      indicator = indicatorView;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int page) {
      if (indicator != null) {
        indicator.setSelectedPage(page);
      }
    }
  }

  /**
   * Uses the current bannerItems. One empty title is added per image so both lists keep the same
   * length, and each image comes from getSecondaryAdId.
   */
  private void setupBanner() {
    try {
      List<String> titles = new ArrayList<String>();
      List<String> images = new ArrayList<String>();
      for (AdItem adItem : bannerItems) {
        titles.add("");
        images.add(adItem.getSecondaryAdId());
      }
      //设置图片加载器
      banner.setImageLoader(new BannerImageLoader());
      banner.setImages(images);
      banner.setBannerTitles(titles);
      banner.start();

      // The indicator gets as many dots as there are images, and a fresh listener keeps it in step
      // with the banner's page.
      bannerIndicator.setPageCount(images.size());
      banner.setOnPageChangeListener(new PageChangeListener(bannerIndicator));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
