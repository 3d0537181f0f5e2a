/*
 * Builds one row for a reply view: a header with a 30dp avatar, a bold name and the date beneath
 * it, above a bordered body that stacks three expandable texts: the reply content, a quoted
 * passage and a right-aligned footer. Children get fixed ids from the static fields so list code
 * can find and fill them. The constructor also loads a default avatar drawable from assets into a
 * static field that every instance shares and each new row overwrites.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.util.DensityUtils;

import java.io.IOException;
import java.io.InputStream;

public class ReplyListItem extends LinearLayout {
    /**
     * These ids reuse ListItem's numbers for different roles: 9003 is the quote here but the
     * comment text there, and 9009 is the content here but the reply button there, so lookups must
     * be made on a ReplyListItem to get these meanings.
     */
    public static int contentLayoutId = 9000 + 10;

    public static int avatarViewId = 9000 + 2;
    public static int quoteTextId = 9000 + 3;
    public static int nameViewId = 9000 + 4;
    public static int dateViewId = 9000 +5;
    public static int footerTextId = 9000 + 6;
    public static int actionViewId = 9000 + 7;
    public static int contentTextId = 9000 + 9;

    /**
     * Holds the default avatar from ico22.png, shared across rows; the constructor loads it but
     * does not set it on avatarView.
     */
    public static Drawable avatarDrawable;

	public ReplyListItem(Context context) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout rl = new RelativeLayout(context);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, DensityUtils.dpToPx(context, 15), DensityUtils.dpToPx(context, 10), 0);

        RelativeLayout.LayoutParams lp;

        BorderLineLinearLayout cll = new BorderLineLinearLayout(context, 3);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp2.setMargins(0, DensityUtils.dpToPx(context,15), DensityUtils.dpToPx(context,10), DensityUtils.dpToPx(context,10));
        cll.setId(contentLayoutId);
        cll.setOrientation(LinearLayout.VERTICAL);


        ImageView avatarView = new ImageView(context);
        avatarView.setId(avatarViewId);

        // The three body texts are ExpandableTextView instances held as TextView; only TextView
        // methods are called on them here.
        TextView contentText = new ExpandableTextView(context);
        contentText.setId(contentTextId);

        TextView footerText = new ExpandableTextView(context);
        footerText.setId(footerTextId);

        TextView quoteText = new ExpandableTextView(context);
        quoteText.setId(quoteTextId);

        TextView nameView = new TextView(context);
        nameView.setId(nameViewId);

        TextView dateView = new TextView(context);
        dateView.setId(dateViewId);

        @SuppressWarnings("UnusedDeclaration") TextView actionView = new TextView(context);
        actionView.setId(actionViewId);

        // A 30dp avatar pinned to the top of the header.
        lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 30), DensityUtils.dpToPx(context, 30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        InputStream avatarStream = loadAsset(context, "ico22.png");
        // The try/finally closes the stream after the drawable is made, even if creation throws; a
        // null stream from a missing asset skips the close.
        try {
            avatarDrawable = PictureDrawable.createFromStream(avatarStream, "ico22");
        } finally {
            if (avatarStream != null) {
                try {
                    avatarStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        rl.addView(avatarView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, avatarViewId);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        nameView.getPaint().setFakeBoldText(true);
        rl.addView(nameView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The date sits below the name and shares its left edge.
        lp.addRule(RelativeLayout.BELOW, nameViewId);
        lp.addRule(RelativeLayout.ALIGN_LEFT, nameViewId);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        dateView.setTextColor(Color.GRAY);
        rl.addView(dateView,lp);

        lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 20), DensityUtils.dpToPx(context, 20));
        lp.setMargins(0,5,20,0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // One params object is shared by all three body texts below, so changing it later would
        // change all three.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentText.setPadding(0, DensityUtils.dpToPx(context, 10), 0, DensityUtils.dpToPx(context, 20));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cll.addView(contentText, lp);

        // The quote follows the content in the body's vertical order, with the same 10dp top and
        // 20dp bottom padding.
        quoteText.setPadding(0, DensityUtils.dpToPx(context, 10), 0, DensityUtils.dpToPx(context, 20));
        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cll.addView(quoteText, lp);

        footerText.setPadding(0, DensityUtils.dpToPx(context, 10), 0, DensityUtils.dpToPx(context, 20));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // The footer text aligns to the right edge of its full-width box.
        footerText.setGravity(Gravity.RIGHT);
        cll.addView(footerText, lp);

        // The header is added first and then the body, so vertical orientation stacks them in that
        // order.
        addView(rl,lp1);
        addView(cll,lp2);
        setOrientation(VERTICAL);
	}

    /**
     * 从assets读取资源，读取失败时返回null
     */
    private InputStream loadAsset(Context context, String name){
        AssetManager am = context.getResources().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = am.open(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
