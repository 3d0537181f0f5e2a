/*
 * Shows a two-page screen: page 0 lists received replies from CyanSdk's getUserNewReply, and page
 * 1 lists sent comments from getUserComments, each fetched ten at a time. onCreate builds every
 * view in code: a title bar, a tab bar, an indicator strip and a ViewPager. A RepliesPagerAdapter
 * gives the pager one ReplyFragment and one CommentFragment and stores the live instances in
 * activity fields, so the refresh button can reach the visible page. Each fragment owns a ListView
 * with a loading footer and requests page 1 when its view is created. It then becomes its own
 * scroll listener, so showing the footer calls loadMore, which raises a page counter and appends
 * rows; refresh replaces the rows with page 1 again. Each adapter downloads avatars and attachment
 * thumbnails through ImageDownloader, using the static databaseHelper created in onCreate.
 */
package com.sohu.cyan.android.sdk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.Attachment;
import com.sohu.cyan.android.sdk.entity.ReplyRcvComment;
import com.sohu.cyan.android.sdk.entity.ReplySendComment;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.ImageDownloader;
import com.sohu.cyan.android.sdk.http.ImageRequestListener;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.http.response.UserCommentResp;
import com.sohu.cyan.android.sdk.http.response.UserInfoResp;
import com.sohu.cyan.android.sdk.http.response.UserReplyResp;
import com.sohu.cyan.android.sdk.ui.cmtview.BorderLineLinearLayout;
import com.sohu.cyan.android.sdk.ui.cmtview.ExpandableTextView;
import com.sohu.cyan.android.sdk.ui.cmtview.ImagePopWindow;
import com.sohu.cyan.android.sdk.ui.cmtview.ListHead;
import com.sohu.cyan.android.sdk.ui.cmtview.PopWindow;
import com.sohu.cyan.android.sdk.ui.cmtview.ReplyListItem;
import com.sohu.cyan.android.sdk.util.CollectionUtils;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;
import com.sohu.cyan.android.sdk.util.DensityUtils;
import com.sohu.cyan.android.sdk.util.EmojiUtils;
import com.sohu.cyan.android.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity with no XML layout: every view is created in code and found again through the numeric
 * ids declared below, so those ids have to stay distinct within one view tree for findViewById to
 * return the intended view.
 */
public class RepliesActivity extends FragmentActivity {
    // for db
    static DatabaseHelper databaseHelper;
    // for UI
    private LinearLayout rootLayout;
    private LinearLayout titleBar;
    private LinearLayout tabBar;
    /**
     * Strip under the tabs whose two halves are recoloured in onPageSelected to mark which page is
     * selected.
     */
    private LinearLayout indicatorBar;
    // ids
    public static int ITEM_LAYOUT_ID = 9010;
    /**
     * bindView finds each part of a row by these ids, so row views must carry the same values; the
     * content and quote views are found by ReplyListItem's own constants.
     */
    public static int AVATAR_ID = 9002;
    public static int CONTENT_ID = 9003;
    public static int NICKNAME_ID = 9004;
    public static int TIME_ID = 9005;
    public static int TOPIC_TITLE_ID = 9006;
    public static int SPARE_ID = 9007;
    public static int SPARE_ID_2 = 9008;
    /**
     * Besides naming a row view, this value finds the reply button inside the long-press menu that
     * ReplyFragment shows.
     */
    public static int QUOTE_ID = 9009;
    /**
     * When a row is recycled, bindView removes any child with this id from the row's
     * ITEM_LAYOUT_ID layout before binding the new comment.
     */
    private static int REMOVABLE_ID = 9014; // used for those created dynamically to be removed
    /**
     * Both fragments give their footer Button this id and find it again through listView, from
     * loadMore callbacks and from onScrollStateChanged, to show or hide it.
     */
    private static int LOADING_ID = 9015; // default footer
    /**
     * Marks the thumbnail ImageView that bindView inserts into a row, so a later bind of the same
     * recycled row can find and remove it; without that removal a reused row would gain a second
     * thumbnail.
     */
    private static int ATTACHMENT_IMAGE_ID = 9018;
    //ids for UI
    public static int RECEIVED_TAB_ID = 10200;
    public static int SENT_TAB_ID = 10201;
    public static int RECEIVED_INDICATOR_ID = 10202;
    public static int SENT_INDICATOR_ID = 10203;
    /**
     * The ViewPager needs an id because FragmentPagerAdapter builds each fragment's tag from the
     * pager's id and the page position.
     */
    public static int PAGER_ID = 10204;
    // variables
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Index of the visible page: 0 for received replies, 1 for sent comments. It is set from the
     * intent in onCreate and kept current by onPageSelected; the refresh button reads it.
     */
    private int currentPage;
    /**
     * These two fields hold the fragments the pager actually shows: getItem fills them when it
     * creates a fragment, and instantiateItem overwrites them with whatever instance the
     * FragmentManager returns.
     */
    ReplyFragment replyFragment;
    CommentFragment commentFragment;
    RepliesPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Builds the top bar, with the back button on the left, a weighted spacer, and the refresh
     * button on the right, then appends the bar to rootLayout, which onCreate must create before
     * calling this.
     */
    private void buildTitleBar() {
        titleBar = new BorderLineLinearLayout(this, 3);
        // 15dp of left padding and 5dp at top and bottom; the right side has none, so the refresh
        // button sits against the edge.
        titleBar.setPadding(DensityUtils.dpToPx(this, 15f), DensityUtils.dpToPx(this, 5f), 0, DensityUtils.dpToPx(this, 5f));
        titleBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);

        // back button
        ImageButton backBtn = new ImageButton(this);
        // Both icon buttons are 35dp squares with 6.5dp of padding on every side, which leaves 35
        // - 13 = 22dp for the bitmap; CENTER_INSIDE scales the bitmap down into that area without
        // cropping.
        backBtn.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dpToPx(this, 35f), DensityUtils.dpToPx(this, 35f)));
        backBtn.setAdjustViewBounds(true);
        backBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backBtn.setPadding(DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f));
        backBtn.setImageBitmap(CyanSdk.ico05);
        // A background resource of 0 removes the default button background, so only the icon is
        // drawn.
        backBtn.setBackgroundResource(0);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addView(backBtn);

        // spring
        TextView spring = new TextView(this);
        // With weight 1 and no other weighted child, this empty TextView takes all the leftover
        // width and pushes the refresh button to the right end.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        spring.setLayoutParams(params);
        titleBar.addView(spring);



        //refresh button
        ImageButton refreshBtn = new ImageButton(this);
        refreshBtn.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dpToPx(this, 35f), DensityUtils.dpToPx(this, 35f)));
        refreshBtn.setAdjustViewBounds(true);
        refreshBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        refreshBtn.setPadding(DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f), DensityUtils.dpToPx(this, 6.5f));
        refreshBtn.setImageBitmap(CyanSdk.ico37);
        refreshBtn.setBackgroundResource(0);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the fragment matching currentPage; any other page value does nothing.
                // The fragment fields come from the pager adapter, so this depends on the pager
                // having created the visible page's fragment.
                if(currentPage ==0) replyFragment.refresh();
                else  if(currentPage == 1) commentFragment.refresh();
            }
        });

        titleBar.addView(refreshBtn);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleBar.setLayoutParams(params3);
        // Added first, so the title bar sits at the top of the vertical root, above the tabs and
        // the pager.
        rootLayout.addView(titleBar);
    }

    /**
     * Builds two equal tab labels and, below them, an indicator strip split the same way. The
     * received tab starts styled as selected to match page 0; after that, onPageSelected restyles
     * both tabs.
     */
    private void buildTabs()
    {
        tabBar = new LinearLayout(this);
        tabBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A weight sum of 2 with weight 1 on each tab gives each tab half of the width.
        tabBar.setWeightSum(2);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);

        //received tab title
        TextView receivedTab = new TextView(this);
        receivedTab.setId(RECEIVED_TAB_ID);
        // The label reads "Received replies".
        receivedTab.setText("收到的回复");
        receivedTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        receivedTab.setGravity(Gravity.CENTER);
        receivedTab.setPadding(5,5,5,5);
        receivedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        receivedTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // The selected tab's text uses the configured list_title colour and the other tab's text
        // is gray; onPageSelected swaps the two on each page change.
        receivedTab.setTextColor(CyanSdk.config.ui.list_title);

        receivedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab tap only moves the pager; the colours and currentPage then change in
                // onPageSelected.
                viewPager.setCurrentItem(0);
            }
        });

        //sent tab title
        TextView sentTab = new TextView(this);
        sentTab.setId(SENT_TAB_ID);
        // The label reads "Sent comments".
        sentTab.setText("发出的评论");
        sentTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sentTab.setGravity(Gravity.CENTER);
        sentTab.setPadding(5,5,5,5);
        sentTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        sentTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        sentTab.setTextColor(Color.GRAY);

        sentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        tabBar.addView(receivedTab);
        tabBar.addView(sentTab);

        //indicator
        indicatorBar  = new LinearLayout(this);
        // The height is 8 raw pixels, not dp, so the strip's thickness on screen depends on the
        // device density.
        indicatorBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8));
        indicatorBar.setWeightSum(2);
        indicatorBar.setOrientation(LinearLayout.HORIZONTAL);
        indicatorBar.setBackgroundColor(CyanSdk.config.ui.toolbar_bg);

        //received indicator
        TextView receivedIndicator = new TextView(this);
        receivedIndicator.setId(RECEIVED_INDICATOR_ID);
        // Width 0 with weight 1 splits the strip into halves that line up under the two tabs.
        receivedIndicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        receivedIndicator.setBackgroundColor(CyanSdk.config.ui.list_title);

        //sent indicator
        TextView sentIndicator = new TextView(this);
        sentIndicator.setId(SENT_INDICATOR_ID);
        sentIndicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Starts gray; after a page change, onPageSelected gives the unselected half toolbar_bg,
        // the same colour as the bar behind it.
        sentIndicator.setBackgroundColor(Color.GRAY);
        indicatorBar.addView(receivedIndicator);
        indicatorBar.addView(sentIndicator);


        // Appended after the title bar, so the tabs and then the indicator strip appear beneath it
        // in that order.
        rootLayout.addView(tabBar);
        rootLayout.addView(indicatorBar);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView; the title bar built below takes the place of
        // the window title.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Creates the static helper that every ImageDownloader in both fragments receives. It is
        // replaced each time this activity is created, and the static fragment classes read
        // whichever instance is current.
        databaseHelper = new DatabaseHelper(this);
        // get extras
        currentPage = getIntent().getIntExtra("S|R", 0);

        // Vertical root that receives, in order, the title bar, tab bar, indicator strip and
        // pager; the build methods add to it, so it must exist before they run.
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        //header
        buildTitleBar();

        //tabs
        buildTabs();

        // viewpager
        pagerAdapter = new RepliesPagerAdapter(getSupportFragmentManager());
        viewPager= new ViewPager(this);
        viewPager.setId(PAGER_ID);
        // In a vertical LinearLayout, a MATCH_PARENT height placed after the bars gets the height
        // left below them.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(pagerAdapter);
        // Only onPageSelected does work. It is the single place that keeps currentPage and the tab
        // colours in step with both swipes and tab taps.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                             int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Updated first, so the refresh button acts on the page that was just selected.
                currentPage = position;
                if(position == 0){
                    TextView received = findViewById(RECEIVED_TAB_ID);
                    received.setTextColor(CyanSdk.config.ui.list_title);
                    findViewById(RECEIVED_INDICATOR_ID).setBackgroundColor(CyanSdk.config.ui.list_title);
                    TextView sent = findViewById(SENT_TAB_ID);
                    sent.setTextColor(Color.GRAY);
                    // The unselected indicator takes the bar's own background colour, so only the
                    // selected half shows a visible line.
                    findViewById(SENT_INDICATOR_ID).setBackgroundColor(CyanSdk.config.ui.toolbar_bg);
                }
                else if(position ==1){
                    TextView sent = findViewById(SENT_TAB_ID);
                    sent.setTextColor(CyanSdk.config.ui.list_title);
                    findViewById(SENT_INDICATOR_ID).setBackgroundColor(CyanSdk.config.ui.list_title);
                    TextView received = findViewById(RECEIVED_TAB_ID);
                    received.setTextColor(Color.GRAY);
                    findViewById(RECEIVED_INDICATOR_ID).setBackgroundColor(CyanSdk.config.ui.toolbar_bg );
                }
            }

        });
        rootLayout.addView(viewPager);
        setContentView(rootLayout);
        // Applies the page from the intent after the adapter is set. For page 1 this fires
        // onPageSelected, which restyles the tabs. For page 0 the pager is already on item 0, so
        // no callback fires and the styling from buildTabs stays.
        viewPager.setCurrentItem(currentPage);

    }

    /**
     * Supplies two pages, ReplyFragment at position 0 and CommentFragment at position 1, and
     * copies the live instances into the activity's fields.
     */
    public class RepliesPagerAdapter extends FragmentPagerAdapter {

        public RepliesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, so the pager only ever asks getItem for positions 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses the stored fragment if there is one and otherwise creates it.
            // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment
            // tagged for the position.
            Fragment current;
            if(position  == 0){
                if (replyFragment == null) {
                    replyFragment = new ReplyFragment();
                }
                current = replyFragment;

            }else if(position  == 1){
                if (commentFragment == null) {
                    commentFragment = new CommentFragment();
                }
                current = commentFragment;
            }else{
                current =  new Fragment();
            }
            return current;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super first looks for a fragment already in the FragmentManager for this position,
            // such as one restored after the activity was recreated, and calls getItem only if
            // none exists. Storing the returned instance keeps replyFragment and commentFragment
            // pointing at the fragments on screen, which the refresh button relies on.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                replyFragment = (ReplyFragment) item;
            } else if (position == 1) {
                commentFragment = (CommentFragment) item;
            }
            return item;
        }


    }
    /**
     * Receives one page of results. refresh uses it to replace a fragment's rows after loadReplies
     * or loadComments succeeds; it is not called when the request fails.
     */
    interface ResultCallback<T> {
        void onResult(List<T> result);
    }


    /**
     * Page 1: the sent comments. The fragment is its own scroll listener. Its paging state
     * (pageCounter, loadingMore and lastVisibleIndex) is shared by createList, loadMore, refresh
     * and the scroll callbacks.
     */
    public static class CommentFragment extends Fragment implements AbsListView.OnScrollListener {

        // UI
        ListView listView;
        // model
        int pageIndex = 1;
        /**
         * ListView position of the last visible row, counting the footer, which comes after the
         * adapter's rows. onScroll writes it and onScrollStateChanged reads it.
         */
        int lastVisibleIndex;
        /**
         * Number of the last page requested. loadMore raises it before each request, and every
         * failure path and every empty page lowers it by one again.
         */
        int pageCounter = 1;
        /**
         * True while a loadMore request is pending, so further scroll events do not start a second
         * request for the next page.
         */
        boolean loadingMore;
        /**
         * Backing list shared by reference with CommentAdapter2, so changes to it show once the
         * adapter is notified.
         */
        List<ReplySendComment> comments = new ArrayList<ReplySendComment>();

        /**
         * Adapter over the fragment's comments list. It keeps that same List instance, so
         * refresh's clear and addAll on comments change what the list shows.
         */
        class CommentAdapter2 extends BaseAdapter {

            List<ReplySendComment> items;

            public CommentAdapter2(List<ReplySendComment> comments) {
                this.items = comments;
            }

            /**
             * Position 0 appends to the end and any other position inserts at the front. loadMore
             * passes 0, so each later page lands below the rows already shown.
             */
            public void addItem(ReplySendComment comment, int position) {
                if (position == 0) {
                    items.add(comment);
                } else {
                    items.add(0, comment);
                }
            }

            @Override
            public boolean areAllItemsEnabled() {
                // With every row disabled, the ListView ignores row clicks and selection, while
                // views inside a row, such as the attachment thumbnail, still take their own
                // clicks.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns null; getView binds rows straight from items, so the list's item lookup
                // is not used to build rows.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Returns a row for one sent comment: either a recycled convertView, cleaned of the
             * views added for its previous comment, or a new ReplyListItem. It fills in the
             * avatar, time, nickname, text and source title, starts downloads for the avatar and
             * the first attachment's thumbnail, and tags the content view with the comment.
             */
            protected View bindView(final ReplySendComment comment, ViewGroup parent, int position, View convertView) {
                // re-use a removable (header or footer) or create one

                View listItem;
                // A convertView that is a ListHead is not reused; any other convertView is treated
                // as a ReplyListItem from an earlier call and rebound.
                if (convertView != null && !(convertView instanceof ListHead)) {
                    listItem = convertView;
                    // Views inserted during an earlier bind have to go first, or the recycled row
                    // would keep the previous comment's extras.
                    View removable = convertView.findViewById(REMOVABLE_ID);
                    if (removable != null) {
                        ((LinearLayout) convertView.findViewById(ITEM_LAYOUT_ID)).removeView(removable);
                    }
                    // A thumbnail is added back below only when this comment has attachments, so
                    // removing the old one here keeps a row without attachments from showing
                    // another comment's picture.
                    View attachmentThumb = convertView.findViewById(ATTACHMENT_IMAGE_ID);
                    if (attachmentThumb != null) {
                        ((LinearLayout) convertView.findViewById(ITEM_LAYOUT_ID)).removeView(attachmentThumb);
                    }
                } else {
                    ReplyListItem replylistItem = new ReplyListItem(getActivity());
                    listItem = replylistItem;
                }

                // UI for passport
                // // avatar image
                final ImageView avatarImageView = listItem.findViewById(AVATAR_ID);
                // The avatar URL is stored as the view's tag so the download callback can check
                // whether the view still shows the same comment when the image arrives.
                avatarImageView.setTag(comment.passport.img_url);
                // // date
                final TextView dateTextView = listItem.findViewById(TIME_ID);
                // // nick name
                final TextView usernameTextView = listItem.findViewById(NICKNAME_ID);
                // UI for replies
                // // parent title
                final TextView parentTitleTextView = ((ExpandableTextView) listItem.findViewById(TOPIC_TITLE_ID));
                // // parent comment
                final TextView parentCommentTextView = ((ExpandableTextView) listItem.findViewById(ReplyListItem.quoteTextId));
                // // comment text for this comment
                final TextView textView = ((ExpandableTextView) listItem.findViewById(ReplyListItem.contentTextId));

                // bind data to the UI

                // // avatar
                avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Placeholder shown until a download finishes; it stays when there is no URL or
                // the download fails.
                avatarImageView.setImageDrawable(CyanSdk.ico22);
                // A sent comment has no quoted parent, so the quote view is hidden in this list.
                parentCommentTextView.setVisibility(View.GONE);

                // download avatar image if there is one

                if(StringUtils.hasText(comment.passport.img_url)){
                    // The avatar is fetched only when the URL has text; otherwise the placeholder
                    // stays.
                    ImageDownloader avatarDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException exception) {
                            Log.e("download pic error", exception.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {
                            // If the row was rebound to another comment while this image loaded,
                            // its tag holds a different URL and the bitmap is dropped. For
                            // example, a row shows URL A and is then rebound to B; when A's image
                            // arrives the tag is B, so nothing changes.
                            if (avatarImageView.getTag().equals(result.url)) {
                                avatarImageView.setImageBitmap(result.bitmap);
                            }
                        }
                    });
                    avatarDownloader.execute(comment.passport.img_url);
                }
                // // created date
                dateTextView.setText(DATE_FORMAT.format(comment.create_time).toString());
                // // username
                usernameTextView.setText(comment.passport.nickname);
                // // comment textView
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // One params object, full width with wrapped height, is shared by the content and
                // topic-title views.
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                // The content is passed through CyanSdk.unmaskEmoji and then through
                // EmojiUtils.replaceEmojiCodes, which takes the activity as its context.
                textView.setText(EmojiUtils.replaceEmojiCodes(CyanSdk.unmaskEmoji(comment.content), getActivity()));

                // topic title
                parentTitleTextView.setLayoutParams(layoutParams);
                parentTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                // Puts a label reading "From page:" before the topic title.
                parentTitleTextView.setText("源自页面:" + comment.topic_title);
                // The title uses a fixed colour and monospace italic, regardless of
                // CyanSdk.config.
                parentTitleTextView.setTextColor(Color.parseColor("#A3D1D1"));
                parentTitleTextView.setTypeface(Typeface.MONOSPACE
                        , Typeface.ITALIC);

                // show attachment thumbnails, if there is any
                if (CollectionUtils.isNotEmpty(comment.attachments)) {
                    // Only the first attachment is shown, however many the list holds.
                    Attachment attachment = comment.attachments.get(0);
                    // The row container the thumbnail goes into, which is the same ITEM_LAYOUT_ID
                    // layout the recycling branch removes it from.
                    final BorderLineLinearLayout layout = listItem.findViewById(ITEM_LAYOUT_ID);
                    final ImageView attachmentThumb = new ImageView(getActivity());
                    // This id is what lets the next bind of this row find the thumbnail and remove
                    // it.
                    attachmentThumb.setId(ATTACHMENT_IMAGE_ID);
                    // download attachment image
                    ImageDownloader attachmentDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException exception) {
                            Log.e("download pic error", exception.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {

                            attachmentThumb.setImageBitmap(result.bitmap);
                        }
                    });
                    // Picks the thumbnail URL. A URL matching the first pattern gets a "_c120"
                    // suffix. A URL matching the second pattern keeps the text after its domain
                    // and has it appended to a fixed resizing prefix. Any other URL is downloaded
                    // unchanged.
                    Pattern pVULPic = Pattern.compile("http://img\\.itc\\.cn/.*");
                    Pattern pBJCNCPic = Pattern.compile("http://comment\\.bjcnc\\.(scs|img)\\.sohucs\\.com/.*");
                    Matcher mVULPic = pVULPic.matcher(attachment.url);
                    java.util.regex.Matcher mBJCPic2 = pBJCNCPic.matcher(attachment.url);
                    String newUrl = new String();
                    if (mVULPic.matches()) {

                        // For example, a matching URL ending in "/p.jpg" becomes one ending in
                        // "/p.jpg_c120".
                        newUrl = attachment.url + "_c120";
                    } else if (mBJCPic2.matches()) {
                        String firstPartUrl = "http://comment.bjcnc.img.sohucs.com/c_fill,w_75,h_75,a_auto";
                        // Splitting on the domain text puts the part before it at index 0 and the
                        // path at index 1. The pattern requires a slash after the domain, so the
                        // path starts with one and the prefix needs none; a path of "/a/b.jpg"
                        // yields the prefix followed by "/a/b.jpg".
                        String pathUrl = attachment.url.split("sohucs\\.com")[1];
                        newUrl = firstPartUrl + pathUrl;
                    } else {
                        newUrl = attachment.url;
                    }
                    // The row downloads this smaller variant; the full picture is fetched only
                    // when the thumbnail is tapped.
                    attachmentDownloader.execute(newUrl);


                    // A 75dp square with 15dp of bottom padding, so the image is fitted into the
                    // area above that padding.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(DensityUtils.dpToPx(getActivity(), 75f), DensityUtils.dpToPx(getActivity(), 75f));
                    attachmentThumb.setPadding(0, 0, 0, DensityUtils.dpToPx(getActivity(), 15f));
                    // Index 1 places the thumbnail right after the container's first child rather
                    // than at the end.
                    layout.addView(attachmentThumb, 1, layoutParams2);
                    // The popup downloads this original URL, not the rewritten thumbnail URL.
                    final String picurl = attachment.url;
                    attachmentThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View itemView) {

                            // Builds a full-screen popup and loads the full image into
                            // ImagePopWindow's image view; the popup is shown at once and the
                            // bitmap appears when the download completes.
                            ImagePopWindow imagePopWindow = new ImagePopWindow(getActivity());
                            final ImageView imageView = imagePopWindow.findViewById(ImagePopWindow.imageViewId);
                            ImageDownloader attachmentDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                                @Override
                                public void onRequestFailed(CyanException exception) {
                                    Log.e("download pic error", exception.errorMessage);
                                }

                                @Override
                                public void onRequestSucceeded(ImageResp result) {
                                    imageView.setImageBitmap(result.bitmap);
                                }
                            });
                            attachmentDownloader.execute(picurl);

                            final PopupWindow window = new PopupWindow(imagePopWindow, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            // A transparent ColorDrawable gives the PopupWindow a background,
                            // which it needs in order to close on an outside touch or the back
                            // key; FILL_PARENT in both directions covers the screen.
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            window.showAtLocation(itemView, Gravity.CENTER, 0, 0);

                            window.setFocusable(true);

                            // Tapping anywhere on the popup's content closes it.
                            imagePopWindow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (window.isShowing()) {
                                        window.dismiss();
                                    }
                                }
                            });
                        }
                    });

                }

                // add comment context to the text view
                textView.setTag(comment);


                return listItem;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Binds the comment at this position; ListView passes a recycled row as
                // convertView when it has one. The footer never reaches this method, because
                // ListView's wrapper serves it.
                return bindView(items.get(position), parent, position, convertView);
            }

        }

        /**
         * Fetches page 1, ten comments, and hands the list to callback. A failed request is
         * ignored, so the callback does not run and the rows stay as they are; a CyanException
         * thrown while starting the request is only printed.
         */
        private void loadComments(final ResultCallback<ReplySendComment> callback){

            try {
                CyanSdk.getInstance(getActivity()).getUserComments(1, 10, new CyanRequestListener<UserCommentResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {

                    }

                    @Override
                    public void onRequestSucceeded(UserCommentResp result) {
                        onComments(result);
                    }

                    public void onComments(UserCommentResp result) {
                        callback.onResult(result.comments);
                    }



                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the ListView, its adapter over comments and a visible loading footer, then
         * requests the first page; onCreateView calls it each time the fragment's view is created.
         */
        public void createList() {
            listView = new ListView(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            listView.setPadding(DensityUtils.dpToPx(getActivity(), 10), 0, 0, DensityUtils.dpToPx(getActivity(), 10));
            listView.setLayoutParams(layoutParams);
            listView.setBackgroundColor(Color.WHITE);
            // No divider line between rows.
            listView.setDivider(null);

            // Final so that the request callbacks below can notify it.
            final CommentAdapter2 adapter = new CommentAdapter2(comments);

            listView.setAdapter(adapter);

            // add footer
            final Button footer = new Button(getActivity());
            // The footer reads "Loading..."; it shows while the first page loads and again
            // whenever loadMore runs.
            footer.setText("加载中...");
            footer.setBackgroundDrawable(null);
            footer.setVisibility(Button.VISIBLE);
            // Not focusable, so the footer button does not take focus away from the list.
            footer.setFocusable(false);
            footer.setId(LOADING_ID);
            AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            footer.setLayoutParams(footerParams);
            footer.setGravity(Gravity.CENTER);

            try {
                // Requests page pageCounter, which is 1 for a fresh fragment.
                CyanSdk.getInstance(getActivity()).getUserComments(pageCounter, 10, new CyanRequestListener<UserCommentResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {
                        // Shows the SDK's error text and hides the footer, and still turns paging
                        // on, so the user can retry by scrolling.
                        Toast.makeText(getActivity(), exception.errorMessage, Toast.LENGTH_SHORT).show();
                        footer.setVisibility(View.GONE);
                        // Step back so the next loadMore asks for this page again.
                        pageCounter -= 1;
                        listView.setOnScrollListener(CommentFragment.this);
                    }

                    @Override
                    public void onRequestSucceeded(UserCommentResp result) {
                        onInitialComments(result);
                    }

                    public void onInitialComments(UserCommentResp result) {
                        // Appended after any rows already in comments.
                        for (ReplySendComment r : result.comments) {
                            comments.add(r);
                        }
                        adapter.notifyDataSetChanged();
                        footer.setVisibility(View.GONE);
                        // The scroll listener is attached only once page 1 has arrived, so
                        // scrolling cannot start loadMore before the first rows are in. If this
                        // first request fails, the failure callback attaches it instead, so a
                        // later scroll asks for page 1 again.
                        listView.setOnScrollListener(CommentFragment.this);
                    }
                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
          // The footer is added after setAdapter, and from then on listView.getAdapter() returns
          // the HeaderViewListAdapter wrapper, which refresh and onScrollStateChanged unwrap to
          // reach CommentAdapter2.
          listView.addFooterView(footer);
        }


        /**
         * Requests the page after pageCounter and appends it through adapter.addItem. The counter
         * is raised before the request and lowered again on a failure, a thrown CyanException or
         * an empty page, so the next attempt asks for the same page. For example, after pages 1
         * and 2 a scroll raises it to 3; if page 3 comes back empty it returns to 2, and the next
         * scroll asks for 3 again.
         */
        public void loadMore(final CommentAdapter2 adapter) {
            // Set before the request so onScrollStateChanged ignores the footer until this call
            // finishes.
            loadingMore = true;
            pageCounter += 1;
            try {
                CyanSdk.getInstance(getActivity()).getUserComments(pageCounter, 10, new CyanRequestListener<UserCommentResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {
                        // Step back so the next scroll asks for the same page again.
                        pageCounter -= 1;
                        loadingMore = false;
                        Toast.makeText(getActivity(), exception.errorMessage, Toast.LENGTH_SHORT).show();
                        Button footer = listView.findViewById(LOADING_ID);
                        footer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRequestSucceeded(UserCommentResp result) {
                        onMoreComments(result);
                    }

                    public void onMoreComments(UserCommentResp result) {

                        for (ReplySendComment r : result.comments) {
                            adapter.addItem(r, 0);
                        }
                        // An empty page lowers the counter again, so a later scroll retries that
                        // page instead of skipping past it.
                        if (result.comments.isEmpty()) {
                            pageCounter -= 1;
                        }
                        // Cleared only after the rows are added, so no scroll event can start the
                        // next page before this one is in the list.
                        loadingMore = false;
                        adapter.notifyDataSetChanged();
                        // The footer is looked up again through listView because it was created in
                        // createList, not here.
                        Button footer = listView.findViewById(LOADING_ID);
                        footer.setVisibility(View.GONE);
                    }
                });
            } catch (CyanException e) {
                // A CyanException here means the request was not started, so the counter increment
                // and the loading flag are undone directly.
                pageCounter -= 1;
                loadingMore = false;
                e.printStackTrace();
            }

        }

        /**
         * Reloads page 1. On success it replaces every row and resets pageCounter to 1, so the
         * next loadMore asks for page 2; on failure nothing changes. It reads listView, so
         * createList must have run first.
         */
        public void refresh(){
            ResultCallback<ReplySendComment> callback = new ResultCallback<ReplySendComment>() {
                @Override
                public void onResult(List<ReplySendComment> result) {
                    CommentAdapter2 adapter = ((CommentAdapter2) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
                    comments.clear();
                    comments.addAll(result);
                    // The whole contents were swapped, so the list is told its old data is no
                    // longer valid and rebuilds from the new rows.
                    adapter.notifyDataSetInvalidated();
                    pageCounter = 1;
                }
            };
            loadComments(callback);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Building the list here also starts the first request; the returned ListView is the
            // fragment's whole view.
            createList();
            return listView;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, a first visible position of 5 with 6 rows visible gives 10. With ten
            // comments that is the footer's position, because ListView counts the footer after the
            // adapter's rows.
            this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Unwraps the footer wrapper to reach the adapter whose count leaves out the footer.
            final CommentAdapter2 adapter = ((CommentAdapter2) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter());
            // the footer is visible once the last visible index reaches the item count
            if (!loadingMore && lastVisibleIndex == adapter.getCount()) {
                // Runs on every scroll state change, including when scrolling stops, so resting
                // with the footer on screen is enough to load; loadingMore stops repeated events
                // from stacking requests.
                Button footer = listView.findViewById(LOADING_ID);
                footer.setVisibility(View.VISIBLE);
                loadMore(adapter);
            }
        }

    }

    // user replies
    public static class ReplyFragment extends Fragment implements AbsListView.OnScrollListener {

        // UI
        ListView listView;

        // model
        int pageIndex = 1;
        /**
         * As in CommentFragment: the last visible list position, counting the footer.
         */
        int lastVisibleIndex;
        /**
         * Same counter rules as CommentFragment. createList asks for pageIndex, which also starts
         * at 1, so both agree on the first page.
         */
        int pageCounter = 1;
        boolean loadingMore;
        /**
         * Topic of the reply picked from the long-press menu; it is set just before replyTo and
         * sent to CyanPostCommentActivity as topic_id.
         */
        long topicId;

        String replyNick;

        /**
         * Backing list for ReplyAdapter, shared by reference.
         */
        List<ReplyRcvComment> replies = new ArrayList<ReplyRcvComment>();

        /**
         * Built like CommentAdapter2 but for received replies; its rows also show the quoted text
         * being replied to and offer a reply menu on long press.
         */
        class ReplyAdapter extends BaseAdapter {
            List<ReplyRcvComment> items;

            public ReplyAdapter(List<ReplyRcvComment> replies) {
                this.items = replies;
            }

            /**
             * Same rule as CommentAdapter2: 0 appends and anything else prepends.
             */
            public void addItem(ReplyRcvComment comment, int position) {
                if (position == 0) {
                    items.add(comment);
                } else {
                    items.add(0, comment);
                }
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Builds or recycles a row the same way as CommentAdapter2.bindView, and also fills
             * the quoted parent text and attaches a long-press listener to the content text.
             */
            protected View bindView(final ReplyRcvComment comment, ViewGroup parent, int position, View convertView) {
                // re-use a removable (header or footer) or create one

                View listItem;
                if (convertView != null && !(convertView instanceof ListHead)) {
                    listItem = convertView;
                    // The same cleanup as in the sent list: extras from the previous bind are
                    // removed before the row is rebound.
                    View removable = convertView.findViewById(REMOVABLE_ID);
                    if (removable != null) {
                        ((LinearLayout) convertView.findViewById(ITEM_LAYOUT_ID)).removeView(removable);
                    }
                    View attachmentThumb = convertView.findViewById(ATTACHMENT_IMAGE_ID);
                    if (attachmentThumb != null) {
                        ((LinearLayout) convertView.findViewById(ITEM_LAYOUT_ID)).removeView(attachmentThumb);
                    }
                } else {
                    ReplyListItem replylistItem = new ReplyListItem(getActivity());
                    listItem = replylistItem;
                }

                // UI for passport
                // // avatar image
                final ImageView avatarImageView = listItem.findViewById(AVATAR_ID);
                // Tag that the avatar callback below checks to drop images that arrive after the
                // row was rebound.
                avatarImageView.setTag(comment.passport.img_url);
                // // date
                final TextView dateTextView = listItem.findViewById(TIME_ID);
                // // nick name
                final TextView usernameTextView = listItem.findViewById(NICKNAME_ID);
                // UI for replies
                // // parent title
                final TextView parentTitleTextView = ((ExpandableTextView) listItem.findViewById(TOPIC_TITLE_ID));
                // // parent comment
                final TextView parentCommentTextView = ((ExpandableTextView) listItem.findViewById(ReplyListItem.quoteTextId));
                // // comment text for this comment
                final TextView textView = ((ExpandableTextView) listItem.findViewById(ReplyListItem.contentTextId));

                // bind data to the UI

                // // avatar
                avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The quote view is left visible here, unlike the sent list, because this row
                // shows replied_content.
                avatarImageView.setImageDrawable(CyanSdk.ico22);

                // download avatar image if there is one
                if(StringUtils.hasText(comment.passport.img_url)){
                    ImageDownloader avatarDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException exception) {
                            Log.e("download pic error", exception.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {
                            if (avatarImageView.getTag().equals(result.url)) {
                                avatarImageView.setImageBitmap(result.bitmap);
                            }
                        }
                    });
                    avatarDownloader.execute(comment.passport.img_url);
                }
                // // created date
                dateTextView.setText(DATE_FORMAT.format(comment.create_time).toString());
                // // username
                usernameTextView.setText(comment.passport.nickname);
                // // reply button
                final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A small 80dp by 45dp focusable popup holding the reply menu.
                        View menu = new PopWindow(getActivity());
                        final PopupWindow window = new PopupWindow(menu, DensityUtils.dpToPx(getActivity(), 80), DensityUtils.dpToPx(getActivity(), 45), true);
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        // Anchors the menu to the pressed view, centred horizontally and raised by
                        // its own height so it covers the view's bottom edge. For example, with a
                        // 300px view and a 240px window the x offset is 150 - 120 = 30, and a 45dp
                        // window at density 3 gives a y offset of -135.
                        window.showAsDropDown(v, v.getWidth() / 2 - window.getWidth() / 2, -window.getHeight());
                        window.setFocusable(true);

                        // The menu's reply button uses QUOTE_ID, the value of ListItem.replyButtonId.
                        Button reply = menu.findViewById(QUOTE_ID);
                        // The tag set at the end of bindView, so this is the reply the pressed
                        // view shows at the moment of the press.
                        final ReplyRcvComment replay = ((ReplyRcvComment) v.getTag());
                        reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the menu before the reply flow starts.
                                window.dismiss();
                                Log.e("3", replay + "");
                                // topicId has to be set before replyTo, whose user-info callback
                                // puts it into the intent later.
                                topicId = replay.topic_id;
                                replyTo(replay.comment_id, replay.passport.nickname, replay.passport.user_id);

                            }
                        });
                        window.setOutsideTouchable(true);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                };


                // // comment textView
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The quoted parent text is gray, italic and full width.
                parentCommentTextView.setLayoutParams(layoutParams);
                parentCommentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                parentCommentTextView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                parentCommentTextView.setTextColor(Color.GRAY);
                // Wrapped in literal double quotes; only CyanSdk.unmaskEmoji is applied to it, not
                // EmojiUtils.replaceEmojiCodes.
                parentCommentTextView.setText("\"" + CyanSdk.unmaskEmoji(comment.replied_content) + "\""
                );

                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                textView.setText(EmojiUtils.replaceEmojiCodes(CyanSdk.unmaskEmoji(comment.content), getActivity()));

                // topic title
                parentTitleTextView.setLayoutParams(layoutParams);
                parentTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                parentTitleTextView.setText("源自页面:" + comment.topic_title);
                parentTitleTextView.setTextColor(Color.parseColor("#A3D1D1"));
                parentTitleTextView.setTypeface(Typeface.MONOSPACE
                        , Typeface.ITALIC);

                // show attachment thumbnails, if there is any
                if (CollectionUtils.isNotEmpty(comment.attachments)) {
                    // First attachment only, with the same URL rewriting and thumbnail handling as
                    // CommentAdapter2.
                    Attachment attachment = comment.attachments.get(0);
                    final BorderLineLinearLayout layout = listItem.findViewById(ITEM_LAYOUT_ID);
                    final ImageView attachmentThumb = new ImageView(getActivity());
                    attachmentThumb.setId(ATTACHMENT_IMAGE_ID);
                    // download attachment image
                    ImageDownloader attachmentDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                        @Override
                        public void onRequestFailed(CyanException exception) {
                            Log.e("download pic error", exception.errorMessage);
                        }

                        @Override
                        public void onRequestSucceeded(ImageResp result) {

                            attachmentThumb.setImageBitmap(result.bitmap);
                        }
                    });
                    Pattern pVULPic = Pattern.compile("http://img\\.itc\\.cn/.*");
                    Pattern pBJCNCPic = Pattern.compile("http://comment\\.bjcnc\\.(scs|img)\\.sohucs\\.com/.*");
                    Matcher mVULPic = pVULPic.matcher(attachment.url);
                    java.util.regex.Matcher mBJCPic2 = pBJCNCPic.matcher(attachment.url);
                    String newUrl = new String();
                    if (mVULPic.matches()) {

                        newUrl = attachment.url + "_c120";
                    } else if (mBJCPic2.matches()) {

                        String firstPartUrl = "http://comment.bjcnc.img.sohucs.com/c_fill,w_75,h_75,a_auto";
                        // Index 1 is the path that follows the domain text, starting with a slash.
                        String pathUrl = attachment.url.split("sohucs\\.com")[1];
                        newUrl = firstPartUrl + pathUrl;
                    } else {
                        newUrl = attachment.url;
                    }
                    attachmentDownloader.execute(newUrl);


                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(DensityUtils.dpToPx(getActivity(), 75f), DensityUtils.dpToPx(getActivity(), 75f));
                    attachmentThumb.setPadding(0, 0, 0, DensityUtils.dpToPx(getActivity(), 15f));
                    // Inserted at index 1 of the row container, the same place the sent list uses.
                    layout.addView(attachmentThumb, 1, layoutParams2);
                    final String picurl = attachment.url;
                    attachmentThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View itemView) {

                            // Tapping opens the same full-screen popup, loaded from the original
                            // attachment URL.
                            ImagePopWindow imagePopWindow = new ImagePopWindow(getActivity());
                            final ImageView imageView = imagePopWindow.findViewById(ImagePopWindow.imageViewId);
                            ImageDownloader attachmentDownloader = new ImageDownloader(databaseHelper, new ImageRequestListener() {
                                @Override
                                public void onRequestFailed(CyanException exception) {
                                    Log.e("download pic error", exception.errorMessage);
                                }

                                @Override
                                public void onRequestSucceeded(ImageResp result) {
                                    imageView.setImageBitmap(result.bitmap);
                                }
                            });
                            attachmentDownloader.execute(picurl);

                            final PopupWindow window = new PopupWindow(imagePopWindow, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            window.showAtLocation(itemView, Gravity.CENTER, 0, 0);

                            window.setFocusable(true);

                            imagePopWindow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (window.isShowing()) {
                                        window.dismiss();
                                    }
                                }
                            });
                        }
                    });

                }

                // add reply context to the text view
                textView.setTag(comment);
                // Only the content text reacts to a long press, since the adapter disables the
                // rows themselves.
                textView.setOnLongClickListener(longClickListener);

                return listItem;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return bindView(items.get(position), parent, position, convertView);
            }

        }

        /**
         * Like loadComments but for replies: page 1, ten items, with the callback run only on
         * success.
         */
        private void loadReplies(final ResultCallback<ReplyRcvComment> callback){

            try {
                CyanSdk.getInstance(getActivity()).getUserNewReply(1, 10, new CyanRequestListener<UserReplyResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {

                    }

                    @Override
                    public void onRequestSucceeded(UserReplyResp result) {
                        onReplies(result);
                    }

                    public void onReplies(UserReplyResp result) {
                        callback.onResult(result.replies);
                    }



                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
        }


        /**
         * Same construction as CommentFragment.createList, except that the first request uses
         * pageIndex.
         */
        public void createList() {
            listView = new ListView(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            listView.setPadding(DensityUtils.dpToPx(getActivity(), 10), 0, 0, DensityUtils.dpToPx(getActivity(), 10));
            listView.setLayoutParams(layoutParams);
            listView.setBackgroundColor(Color.WHITE);
            listView.setDivider(null);

            final ReplyAdapter adapter = new ReplyAdapter(replies);

            listView.setAdapter(adapter);

            // add footer
            final Button footer = new Button(getActivity());
            footer.setText("加载中...");
            footer.setBackgroundDrawable(null);
            footer.setVisibility(Button.VISIBLE);
            footer.setFocusable(false);
            footer.setId(LOADING_ID);
            AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            footer.setLayoutParams(footerParams);
            footer.setGravity(Gravity.CENTER);

            try {
                // pageIndex is 1 and nothing in this class changes it, so this request always asks
                // for page 1.
                CyanSdk.getInstance(getActivity()).getUserNewReply(pageIndex, 10, new CyanRequestListener<UserReplyResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {
                        Toast.makeText(getActivity(), exception.errorMessage, Toast.LENGTH_SHORT).show();
                        footer.setVisibility(View.GONE);
                        // Step back so the next loadMore asks for this page again.
                        pageCounter -= 1;
                        // A failed first page leaves pageCounter at 0, so the first loadMore
                        // raises it back to 1 and asks for page 1.
                        listView.setOnScrollListener(ReplyFragment.this);
                    }

                    @Override
                    public void onRequestSucceeded(UserReplyResp result) {
                        onInitialReplies(result);
                    }

                    public void onInitialReplies(UserReplyResp result) {
                        for (ReplyRcvComment r : result.replies) {
                            replies.add(r);
                        }
                        adapter.notifyDataSetChanged();
                        footer.setVisibility(View.GONE);
                        // Paging is switched on only after page 1 is in the list; a failed first
                        // request switches it on in the failure callback instead.
                        listView.setOnScrollListener(ReplyFragment.this);
                    }
                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
            // Once the footer is added, getAdapter returns the wrapper that refresh and
            // onScrollStateChanged unwrap.
            listView.addFooterView(footer);
        }


        /**
         * Opens CyanPostCommentActivity to answer reply replyId, written by nick. It first asks
         * CyanSdk for user info and does nothing if that fails. On success it passes topicId,
         * replyId, nick and userId as extras and starts the activity from the host activity.
         */
        public void replyTo(final long replyId, final String nick, final long userId) {
            try {
                CyanSdk.getInstance(getActivity()).getUserInfo(new CyanRequestListener<UserInfoResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {
                    }

                    @Override
                    public void onRequestSucceeded(UserInfoResp result) {
                        onUserInfo(result);
                    }

                    public void onUserInfo(UserInfoResp result) {
                        replyNick = nick;
                        Intent intent = new Intent(getActivity(), CyanPostCommentActivity.class);
                        intent.putExtra("topic_id", topicId);
                        intent.putExtra("reply_id", replyId);
                        intent.putExtra("reply_nick", nick);
                        intent.putExtra("user_id", userId);
                        if (userId == result.user_id) {
                            // When userId equals the user_id from the info response, the activity
                            // is started for a result with request code 10001, which arrives in
                            // the host activity's onActivityResult; any other user gets a plain
                            // start.
                            ReplyFragment.this.getActivity().startActivityForResult(intent, 10001);
                        } else {
                            ReplyFragment.this.getActivity().startActivity(intent);
                        }
                    }
                });
            } catch (CyanException e) {
                e.printStackTrace();
            }
        }



        /**
         * Same paging rules as CommentFragment.loadMore, applied to getUserNewReply.
         */
        public void loadMore(final ReplyAdapter adapter) {
            loadingMore = true;
            // Raised before the request; each failure path below lowers it again.
            pageCounter += 1;
            try {
                CyanSdk.getInstance(getActivity()).getUserNewReply(pageCounter, 10, new CyanRequestListener<UserReplyResp>() {
                    @Override
                    public void onRequestFailed(CyanException exception) {
                        // Step back so the next scroll asks for the same page again.
                        pageCounter -= 1;
                        loadingMore = false;
                        Toast.makeText(getActivity(), exception.errorMessage, Toast.LENGTH_SHORT).show();
                        Button footer = listView.findViewById(LOADING_ID);
                        footer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRequestSucceeded(UserReplyResp result) {
                        onMoreReplies(result);
                    }

                    public void onMoreReplies(UserReplyResp result) {

                        for (ReplyRcvComment r : result.replies) {
                            adapter.addItem(r, 0);
                        }
                        // An empty page lowers the counter, so the next scroll tries the same page
                        // again.
                        if (result.replies.isEmpty()) {
                            pageCounter -= 1;
                        }
                        loadingMore = false;
                        adapter.notifyDataSetChanged();
                        Button footer = listView.findViewById(LOADING_ID);
                        footer.setVisibility(View.GONE);
                    }
                });
            } catch (CyanException e) {
                // The request was not started, so the increment is undone and the loading flag
                // cleared.
                pageCounter -= 1;
                loadingMore = false;
                e.printStackTrace();
            }

        }

        /**
         * On success, replaces every row with page 1 of replies and resets pageCounter to 1; on
         * failure the list stays as it is.
         */
        public void refresh(){
            ResultCallback<ReplyRcvComment> callback = new ResultCallback<ReplyRcvComment>() {
                @Override
                public void onResult(List<ReplyRcvComment> result) {
                    // Needs createList to have run, since it reads listView and unwraps its footer
                    // adapter.
                    ReplyAdapter adapter = ((ReplyAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
                    replies.clear();
                    replies.addAll(result);
                    adapter.notifyDataSetInvalidated();
                    pageCounter = 1;
                }
            };
            loadReplies(callback);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Creating the view starts the first replies request.
            createList();
            return listView;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This equals adapter.getCount() exactly when the footer, placed after all the rows,
            // is the last visible item.
            this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Unwrapped so the comparison uses the row count without the footer.
            final ReplyAdapter adapter = ((ReplyAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter());
            // the footer is visible once the last visible index reaches the item count
            if (!loadingMore && lastVisibleIndex == adapter.getCount()) {
                // Shows the footer as the loading indicator, then fetches the next page;
                // loadingMore blocks repeat requests until this one finishes.
                Button footer = listView.findViewById(LOADING_ID);
                footer.setVisibility(View.VISIBLE);
                loadMore(adapter);
            }
        }


    }

}
