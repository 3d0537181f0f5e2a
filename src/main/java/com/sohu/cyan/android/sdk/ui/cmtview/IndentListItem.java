/*
 * Builds one indented comment row for a list: a 48dp avatar on the left and, beside it, a vertical
 * column with a header (date, bold name, an action label with a small icon at the right, and an
 * optional read-only score bar) above a bordered body holding the comment text. The constructor
 * creates every child with a fixed id from the static fields so list code can find and fill them
 * later; it fills in no data itself. Bitmaps for the score bar come from the app assets through
 * loadAsset and then decodeAsset. On each draw pass, onDraw adds a light gray line along the
 * bottom edge.
 */
package com.sohu.cyan.android.sdk.ui.cmtview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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
import com.sohu.cyan.android.sdk.util.DensityUtils;

import java.io.IOException;
import java.io.InputStream;

public class IndentListItem extends LinearLayout {
    /**
     * Child ids are fixed offsets from 9000, and ListItem declares the same values, so
     * findViewById called on either row type finds the matching child with one set of ids; the ids
     * only need to be unique inside one row.
     */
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
     * Reused across draws; onDraw sets its style, width and color each time before drawing the
     * bottom line.
     */
    Paint borderPaint = new Paint();

    private Context context;
	public IndentListItem(Context context) {
		super(context);
        this.context = context;
		// AbsListView.LayoutParams is used because the row is handed to a list view as an item;
		// width fills the list and height follows the content.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        setPadding(0, DensityUtils.dpToPx(context, 10), 0, 0);

        LinearLayout ll = new LinearLayout(context);

        RelativeLayout rl = new RelativeLayout(context);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams lp;

        // Body container for the comment text; the 1 is passed unchanged to
        // BorderLineLinearLayout, and the id lets callers reach the body.
        BorderLineLinearLayout cll = new BorderLineLinearLayout(context, 1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);        lp2.setMargins(0, 0, DensityUtils.dpToPx(context, 10), 0);
        cll.setId(contentLayoutId);
        cll.setOrientation(VERTICAL);

        // The header is added before the body, so the vertical column shows it on top.
        ll.addView(rl, lp1);
        ll.addView(cll, lp2);
        ll.setOrientation(VERTICAL);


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

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 48), DensityUtils.dpToPx(context, 48));
        lp3.setMargins(0, DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 10), 0);
        // The avatar goes straight into this horizontal row rather than into the header, so it
        // sits left of the whole column; the 5dp top and 10dp right margins separate it from the
        // column.
        addView(avatarView,lp3);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, avatarViewId);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        dateView.setTextColor(Color.GRAY);
        rl.addView(dateView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A raw 10 is in pixels, not passed through dpToPx, so this gap varies with screen
        // density.
        lp.setMargins(10, 0, 0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, dateViewId);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        nameView.getPaint().setFakeBoldText(true);
        rl.addView(nameView,lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 0);
        // Anchored left of the icon and bottom-aligned to it, so the label ends where the icon
        // begins at the header's right side.
        lp.addRule(RelativeLayout.LEFT_OF,iconViewId);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM,iconViewId);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        actionView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        actionView.getPaint().setFakeBoldText(true);
        // The color is read from the global SDK config once, at construction time.
        actionView.setTextColor(CyanSdk.config.ui.before_clk);
        rl.addView(actionView,lp);

        lp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 15), DensityUtils.dpToPx(context, 15));
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lp.setMargins(0,5,20,0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(iconView, lp);

        // The score bar is built only when this flag is on during construction; when it is off, no
        // child has scoreBarId, so lookups by that id return null.
        if(CyanSdk.config.comment.showScore){
            RatingBar scoreBar = new RatingBar(context);
            scoreBar.setId(scoreBarId);
            // Index 0 is the background layer, 1 the secondary progress and 2 the progress; 0 and
            // 1 use the same image, so secondary progress looks like the empty background.
            Bitmap[] icons = new Bitmap[3];
            icons[0] = decodeAsset(context, "ico25.png");
            icons[1] = decodeAsset(context, "ico25.png");
            icons[2] = decodeAsset(context, "ico26.png");
            // The width is five icon widths, matching RatingBar's default of five stars, so each
            // star spans one tile; for example, a 20px icon gives a 100x20px bar.
            lp = new RelativeLayout.LayoutParams(icons[0].getWidth()*5,icons[0].getHeight());
            lp.setMargins(DensityUtils.dpToPx(context, 5), 0, 0, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, nameViewId);
            scoreBar.setLayoutParams(lp);
            // Indicator mode makes the bar display-only, so touches do not change the rating.
            scoreBar.setIsIndicator(true);

            Drawable[] layers = new Drawable[3];
            for (int i = 0; i < 3; i++) {
                float r = 5;
                // The eight values give an x and y radius of 5px to each of the four corners.
                RoundRectShape rr = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null);
                ShapeDrawable d = new ShapeDrawable(rr);
                // REPEAT on x tiles the icon across the bar's width to draw a row of stars from
                // one image; CLAMP on y only matters where the bar is taller than the icon.
                BitmapShader bs = new BitmapShader(icons[i],
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                d.getPaint().setShader(bs);
                // Clipping from the left edge lets the progress level reveal the layer from left
                // to right; for example, 3 of 5 stars on a 100px bar shows the left 60px.
                ClipDrawable clipD = new ClipDrawable(d, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                // The background stays unclipped, so the full row of empty stars always shows;
                // only layers 1 and 2 follow progress.
                if(i==0) layers[i] = d;
                else layers[i] = clipD;
            }
            LayerDrawable ld = new LayerDrawable(layers);
            int[] ids = { android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress };
            // 第一个参数是图层下标，第二个参数是进度条对应的ID
            for (int i = 0; i < 3; i++){
                ld.setId(i, ids[i]);
            }
            scoreBar.setProgressDrawable(ld);
            // Added without params, so the bar keeps the params set on it above and sits right of
            // the name.
            rl.addView(scoreBar);
        }


        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentText.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 20));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cll.addView(contentText, lp);

        LinearLayout.LayoutParams laLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        laLayoutParams.setMargins(0,0,0, DensityUtils.dpToPx(context,5));
        // Adds the column beside the avatar with a 5dp bottom margin.
        addView(ll, laLayoutParams);
        // Orientation is applied at measure time, so setting it after the children are added still
        // lays them out side by side.
        setOrientation(HORIZONTAL);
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
     * When the asset is missing, loadAsset gives null and decodeStream returns null for a null
     * stream, so the result is null; the finally block closes the stream whether decoding succeeds
     * or throws.
     */
    private Bitmap decodeAsset(Context context, String name){
        InputStream inputStream = loadAsset(context, name);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is 1dp expressed in pixels and is recomputed on every draw.
        int strokeWidth = DensityUtils.dpToPx(getContext(), 1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        // Hex ED parses to 237, so the line color is rgb(237, 237, 237), a light gray.
        int colorED = Integer.parseInt("ED", 16);
        borderPaint.setColor(Color.rgb(colorED, colorED, colorED));
        super.onDraw(canvas);
        // Drawn after super.onDraw so the line lands over this view's own background, at y equal
        // to the full height, from x 0 to width - 1.
        canvas.drawLine(0, getHeight(), getWidth() - 1, getHeight(), borderPaint);
    }
}
