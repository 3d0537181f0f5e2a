/*
 * Drives the mixed home list of the book store, where each Book item's category type selects the
 * row kind: section title, grid cell, list card, category tabs, book-list header or banner ad.
 * createHolder inflates the layout for each kind. Two kinds are filled when they are created
 * rather than per bind: the tab row reads the list given to setBooks, and the ad row sets up the
 * shared banner manager. bindViewHolder then fills titles, grid cells and list cards, plus the
 * header, which comes from the book given to setHeaderBook. setBooks must be called before a tab
 * row is created, and destroyAd releases the banner manager.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.ad.BannerAdManager;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.utils.DisplayUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;

import java.util.List;

import org.json.JSONObject;

public class BookCityMainAdapter extends BaseRecyclerAdapter {
    /**
     * A single banner manager shared by every ad row this adapter creates; loadShelfAd creates it
     * lazily.
     */
    private BannerAdManager adHelper;

    public BookCityMainAdapter(Context context) {
        super(context);
    }

    /**
     * Unused, since createHolder inflates the layout for each view type itself.
     */
    @Override
    public int getItemLayoutId(int viewType) {
        return 0;
    }

    @Override
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View holderView;
        // These numbers must match those returned by getItemViewType; type 3 and any type not
        // listed fall through to the list card.
        if (viewType == 1) {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_title_layout, parent, false);
            viewHolder = new SimpleHolder(parent.getContext(), holderView);
        } else if (viewType == 2) {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_main_book_grid_view, parent, false);
            viewHolder = new GridHolder(parent.getContext(), holderView);
        } else if (viewType == 4) {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_category_navigation_layou, parent, false);
            // Tabs are filled only once, here, from books, so a later setBooks shows up only on a
            // newly created tab row.
            bindNavigation(holderView);
            viewHolder = new SimpleHolder(parent.getContext(), holderView);
        } else if (viewType == 5) {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_book_city_blist_layou, parent, false);
            viewHolder = new SimpleHolder(parent.getContext(), holderView);
        }else if(viewType == 6){
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_shelf_ad_layout, parent, false);
            // The ad is set up once per created holder; a recycled type 6 row is not set up again
            // because bindViewHolder has no case for it.
            loadShelfAd(holderView);
            viewHolder = new SimpleHolder(parent.getContext(), holderView);
        }else {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_list_layout, parent, false);
            viewHolder = new ListHolder(parent.getContext(), holderView);
        }
        return viewHolder;
    }

    /**
     * Does nothing when no ad row has been created, since adHelper is only made in loadShelfAd.
     */
    public void destroyAd() {
        if (adHelper != null) {
            adHelper.destroy();
        }
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, int position) {
        // The base call runs first and the row is then filled by its view type; every item must be
        // a Book, or this cast throws.
        super.bindViewHolder(holder, position);
        Book book = (Book) getItem(position);
        // The view type is worked out again here, so binding follows the item's current category
        // type.
        switch (getItemViewType(position)) {
            case 1:
                try {
                    View bg_colorView = holder.getView(R.id.item_simple_book_title_color_view);
                    // Only resource lookup failures are caught in this block; other exceptions are
                    // not caught here.
                    bg_colorView.setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));

                    holder.setText(R.id.item_simple_book_title_title_txt, book.getName());

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                break;
            case 3:
                // Each field has its own try, so one failing field does not leave the others
                // blank.
                try {
                    BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayImage(book.getImg(), imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_type_txt, book.getCName() + "  |  " + book.getAuthor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 2:
                try {
                    BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayImage(book.getImg(), imageView);
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The tabs were filled in createHolder, so there is nothing to bind per position.
            // Type 6 likewise gets no bind step.
            case 4:
                break;
            case 5:
                // The header is filled from headerBook on every bind, not from the item at this
                // position.
                bindHeader(holder.itemView);
                break;
        }
    }

    /**
     * Book shown in the type 5 header row; while it is null the header views stay as the layout
     * defines them.
     */
    private Book headerBook;

    private void bindHeader(View view) {
        // With no header book set, the row is left as it is and gets no click handler.
        if (headerBook != null) {
            try {
                TextView nameTxt = view.findViewById(R.id.item_book_city_blist_name);
                TextView infoTxt = view.findViewById(R.id.item_book_city_blist_info);
                ImageView image = view.findViewById(R.id.item_book_city_blist_image);

                // Each part is made visible only when it has content; an empty part keeps the
                // visibility from the layout or from an earlier bind of this recycled view.
                if (!TextUtils.isEmpty(headerBook.getName())) {
                    nameTxt.setVisibility(View.VISIBLE);
                    nameTxt.setText(headerBook.getName());
                }
                if (!TextUtils.isEmpty(headerBook.getDesc())) {
                    infoTxt.setVisibility(View.VISIBLE);
                    infoTxt.setText(headerBook.getDesc());
                }
                if (!TextUtils.isEmpty(headerBook.getImg())) {
                    image.setVisibility(View.VISIBLE);
                    BookImageLoader.displayImage(headerBook.getImg(), image);
                }
                // Tapping opens the book list detail screen, passing the header book's id as list
                // id and its name as title inside a BookElement extra.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(context, BookListDetailActivity.class);
                            BookElement bookElement = new BookElement();
                            bookElement.setListId(headerBook.getId());
                            bookElement.setTitle(headerBook.getName());
                            intent.putExtra("bookElement", bookElement);
                            AppNavigator.getInstance().startActivity(context, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void bindBookItem(BaseViewHolder listHolder, int position, Book book) {
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, Object item) {
        // Casts each item to Book before passing it on.
        bindBookItem(holder, position, (Book) item);
    }

    /**
     * 分类导航
     */
    private List<Book> books;

    private void bindNavigation(View view) {
        // Limits the row to four tabs. For example, six entries fill all four tabs, while two fill
        // the first two and leave the other two as the layout shows them.
        int size = books.size() > 4 ? 4 : books.size();
        for (int i = 0; i < size; i++) {
            try {
                FancyButton tabButton = null;
                if (i == 0) {
                    tabButton = view.findViewById(R.id.item_view_category_tab_one);
                } else if (i == 1) {
                    tabButton = view.findViewById(R.id.item_view_category_tab_two);
                } else if (i == 2) {
                    tabButton = view.findViewById(R.id.item_view_category_tab_three);
                } else if (i == 3) {
                    tabButton = view.findViewById(R.id.item_view_category_tab_four);
                }
                // Each click handler captures its own book, so every tab opens its own category.
                Book book = books.get(i);
                tabButton.setVisibility(View.VISIBLE);
                tabButton.setText(book.getName());
                tabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Classify classify = new Classify();
                            classify.setId(book.getId());
                            classify.setName(book.getName());
                            Intent intent = new Intent(context, BookListCategoryActivity.class);
                            intent.putExtra("title", classify.getName());
                            intent.putExtra("categoryId", classify.getId());
                            // The category screen receives the name as title and the id as
                            // categoryId.
                            AppNavigator.getInstance().startActivity(context, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both RecyclerView hooks route to this adapter's own create and bind methods, so every
        // holder must be a BaseViewHolder.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setHeaderBook(Book headerBook) {
        this.headerBook = headerBook;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    @Override
    public int getItemViewType(int position) {
        int result = 3;
        // Category types 1, 2, 4, 5 and 6 map to the view type with the same number, and all
        // others map to 3. For example, a book with category type 0 or 7 binds as a list card.
        if (((Book) getItem(position)).getCategoryType() == 1) {
            result = 1;
        } else if (((Book) getItem(position)).getCategoryType() == 2) {
            result = 2;
        } else if (((Book) getItem(position)).getCategoryType() == 4) {
            result = 4;
        } else if (((Book) getItem(position)).getCategoryType() == 5) {
            result = 5;
        } else if (((Book) getItem(position)).getCategoryType() == 6) {
            result = 6;
        }
        return result;
    }

    /**
     * Used for the title, tab, header and ad rows, which do not register the base adapter's item
     * click listener.
     */
    public class SimpleHolder extends BaseViewHolder {

        public SimpleHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public class GridHolder extends BaseViewHolder {

        public GridHolder(Context context, View itemView) {
            super(context, itemView);
            // Grid cells register the base adapter's item click listener, unlike SimpleHolder
            // rows.
            bindItemClickListener(this);
        }
    }

    public class ListHolder extends BaseViewHolder {

        public ListHolder(Context context, View itemView) {
            super(context, itemView);
            // List cards register the base adapter's item click listener, the same as grid cells.
            bindItemClickListener(this);
        }
    }
    private void loadShelfAd(View view) {
        if(null != view){
            try{
                // Without a banner config nothing is set up, and the view keeps the visibility its
                // layout gives it.
                JSONObject bannerAdConfig = AdConfig.getInstance().getBannerHome2();
                if(null != bannerAdConfig){
                    if (adHelper == null) {
                        adHelper = new BannerAdManager();
                    }
                    // The context must be an AppCompatActivity, or the cast throws and the failure
                    // is only logged. When setup succeeds, the row is given full width, the
                    // configured ad height and a 10 dp right margin, and is then shown.
                    if(adHelper.setup(view, (AppCompatActivity) context, bannerAdConfig, null)){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdConfig.getInstance().getAdPaddingPx());
                        layoutParams.rightMargin = DisplayUtils.dpToPxRounded(10.0F);
                        view.setLayoutParams(layoutParams);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
