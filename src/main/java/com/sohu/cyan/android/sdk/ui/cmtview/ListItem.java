/*
 * Builds one top-level comment row: a header (a 30dp avatar, a bold name with the date below it,
 * an action label with a 20dp icon at the right, and an optional read-only score bar) stacked
 * above a bordered body that holds the comment text. Each child gets a fixed id from the static
 * fields so list code can find and fill it later. The constructor also loads assets into static
 * fields shared by every instance: a default avatar drawable and two icons passed through
 * BitmapUtils.decorateBitmap with the config's before and after click colors. Each new row reloads
 * and overwrites those statics.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.util.BitmapUtils;
import com.sohu.cyan.android.sdk.util.DensityUtils;

import java.io.IOException;
import java.io.InputStream;

public class ListItem extends LinearLayout {
    public static int avatarViewId = 9000 + 2;
    public static int contentTextId = 9000 + 3;
    public static int nameViewId = 9000 + 4;
    public static int dateViewId = 9000 +5;
    public static int titleViewId = 9000 + 6;
    public static int actionViewId = 9000 + 7;
    public static int iconViewId = 9000 + 8;
    public static int replyButtonId = 9000 + 9;
    public static int contentLayoutId = 9000 + 10;
    public static int scoreBarId = 9000 + 17;

    /**
     * These are shared by all rows and reassigned on every construction, so readers see the
     * bitmaps from the most recently built row.
     */
    public static Bitmap normalIcon;
    public static Bitmap activeIcon;
    /**
     * Holds the default avatar from ico22.png; the constructor loads it but does not set it on
     * avatarView.
     */
    public static Drawable avatarDrawable;

	public ListItem(Context context) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout rl = new RelativeLayout(context);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, DensityUtils.dpToPx(context, 15), DensityUtils.dpToPx(context, 10), 0);

        RelativeLayout.LayoutParams lp;

        // Body container; the 3 is passed unchanged to BorderLineLinearLayout, and contentLayoutId
        // lets callers reach the body.
        BorderLineLinearLayout cll = new BorderLineLinearLayout(context, 3);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Margins are 15dp on top and 10dp on the right and bottom, in pixels from dpToPx.
        lp2.setMargins(0, DensityUtils.dpToPx(context,15), DensityUtils.dpToPx(context,10), DensityUtils.dpToPx(context,10));
        cll.setId(contentLayoutId);
        cll.setOrientation(VERTICAL);


        ImageView avatarView = new ImageView(context);
        avatarView.setId(avatarViewId);

        TextView contentText = new TextView(context);
        contentText.setId(contentTextId);

        TextView nameView = new TextView(context);
        nameView.setId(nameViewId);

        TextView dateView = new TextView(context);
        dateView.setId(dateViewId);

        TextView actionView = new TextView(context);
        actionView.setId(actionViewId);

        ImageView iconView = new ImageView(context);
        iconView.setId(iconViewId);

        // A 30dp square avatar pinned to the header's top left.
        lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 30), DensityUtils.dpToPx(context, 30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        InputStream avatarStream = loadAsset(context, "ico22.png");
        // createFromStream is Drawable's static factory reached through PictureDrawable;
        // closeStream accepts null, so the close step runs whether or not the asset opened.
        avatarDrawable = PictureDrawable.createFromStream(avatarStream, "ico22");
        closeStream(avatarStream);
        rl.addView(avatarView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A raw 10px gap from the avatar, not scaled by density.
        lp.setMargins(10, 0, 0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, avatarViewId);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        nameView.getPaint().setFakeBoldText(true);
        rl.addView(nameView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The date sits under the name and shares its left edge, so the two form a block beside
        // the avatar.
        lp.addRule(RelativeLayout.BELOW, nameViewId);
        lp.addRule(RelativeLayout.ALIGN_LEFT,nameViewId);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        dateView.setTextColor(Color.GRAY);
        rl.addView(dateView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Raw pixels; the 10px right margin spaces the label from the icon it is anchored to.
        lp.setMargins(0, 5, 10, 0);
        lp.addRule(RelativeLayout.LEFT_OF, iconViewId);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, iconViewId);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        actionView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        actionView.getPaint().setFakeBoldText(true);
        actionView.setTextColor(CyanSdk.config.ui.before_clk);
        rl.addView(actionView,lp);

        // Each icon is decoded and then passed through decorateBitmap with a config click color;
        // the result replaces the field, so the static holds only the decorated bitmap.
        normalIcon = decodeAsset(context, "ico20.png");
        normalIcon = BitmapUtils.decorateBitmap(normalIcon, CyanSdk.config.ui.before_clk);
        activeIcon = decodeAsset(context, "ico21.png");
        activeIcon = BitmapUtils.decorateBitmap(activeIcon, CyanSdk.config.ui.after_clk);

        // A 20dp icon pinned to the top right; CENTER_CROP fills the square even when the image's
        // aspect ratio differs.
        lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 20), DensityUtils.dpToPx(context, 20));
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lp.setMargins(0,5,20,0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(iconView, lp);

        // The score bar exists only when this flag is on at construction; otherwise no child has
        // scoreBarId.
        if(CyanSdk.config.comment.showScore){
            RatingBar scoreBar = new RatingBar(context);
            scoreBar.setId(scoreBarId);
            Bitmap[] icons = new Bitmap[3];
            icons[0] = decodeAsset(context, "ico25.png");
            icons[1] = decodeAsset(context, "ico25.png");
            icons[2] = decodeAsset(context, "ico26.png");
            // Five icon widths wide, one per default RatingBar star; for example, a 20px icon
            // gives a 100px bar.
            lp = new RelativeLayout.LayoutParams(icons[0].getWidth()*5,icons[0].getHeight());
            lp.setMargins(DensityUtils.dpToPx(context, 5), 0, 0, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, nameViewId);
            scoreBar.setLayoutParams(lp);
            scoreBar.setIsIndicator(true);

            Drawable[] layers = new Drawable[3];
            // Layer 0 stays unclipped as the background, while 1 and 2 are clipped from the left
            // so progress reveals them; for example, 3 of 5 on a 100px bar shows the left 60px of
            // layer 2.
            for (int i = 0; i < 3; i++) {
                float r = 5;
                RoundRectShape rr = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null);
                ShapeDrawable d = new ShapeDrawable(rr);
                // REPEAT on x tiles the icon into a row of stars across the bar.
                BitmapShader bs = new BitmapShader(icons[i],
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                d.getPaint().setShader(bs);
                ClipDrawable clipD = new ClipDrawable(d, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                if (i == 0) {
                    layers[i] = d;
                } else {
                    layers[i] = clipD;
                }
            }
            LayerDrawable ld = new LayerDrawable(layers);
            int[] ids = { android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress };
            // 第一个参数是图层下标，第二个参数是进度条对应的ID
            for (int i = 0; i < 3; i++){
                ld.setId(i, ids[i]);
            }
            scoreBar.setProgressDrawable(ld);
            // Added without params, so the bar keeps the params set above, right of the name.
            rl.addView(scoreBar);
        }

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pads the text 10dp above and 20dp below inside the body.
        contentText.setPadding(0, DensityUtils.dpToPx(context,10), 0, DensityUtils.dpToPx(context,20));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cll.addView(contentText, lp);

        // The header is added before the body, so vertical orientation places it on top.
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

    /**
     * Returns null when the asset is missing, because decodeStream returns null for a null stream;
     * the finally block closes the stream even if decoding throws.
     */
    private Bitmap decodeAsset(Context context, String name){
        InputStream in = loadAsset(context, name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            closeStream(in);
        }
    }

    /**
     * Ignores a null stream; an IOException on close is printed and not rethrown, so callers never
     * see close failures.
     */
    private void closeStream(InputStream in){
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
