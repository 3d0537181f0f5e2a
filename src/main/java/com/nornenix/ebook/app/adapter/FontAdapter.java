/*
 * Fills a RecyclerView with fonts. The item whose fid is "mItemMoreId" gets the title layout and
 * every other item gets a font row. Each font row tags its download text, use marker and progress
 * wheel with a prefix plus the font's fid, so refreshTxt(ReadFont) can later find those views in
 * mRecyclerView by tag and update one row without rebinding. The font in use is read from the
 * "refresh_read_font_url" preference: its row shows the use marker, and every other row's state is
 * drawn by refreshTxt from the FontCache entry for its url, or from the item itself when the cache
 * has none.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.FontCache;
import com.nornenix.ebook.app.utils.PreferenceHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.io.File;

/**
 * Font picker adapter. The item with fid "mItemMoreId" uses the title layout (TYPE_TITLE). Every other
 * font shows its name or preview, plus a use, download or cancel state.
 */
public class FontAdapter extends RecyclerArrayAdapter<ReadFont>
{

	private static final int TYPE_TITLE = 1;
	private static final int TYPE_FONT = 2;
	/**
	 * Searched with findViewWithTag when refreshTxt is called without views.
	 */
	private RecyclerView mRecyclerView;

	public FontAdapter(Context context, RecyclerView recyclerView)
	{
		super(context);
		mRecyclerView = recyclerView;
	}

	@Override
	public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType)
	{
		ArrayViewHolder holder = null;
		if (viewType == TYPE_TITLE)
		{
			holder = new ArrayViewHolder<ReadFont>(parent, R.layout.view_font_item_title)
			{
				@Override
				public void setData(ReadFont obj)
				{
					super.setData(obj);
					ImageView ivMore = (ImageView) viewHelper.getView(R.id.item_font_more_view);
					// A finished title item hides its more icon but keeps the icon's space,
					// because INVISIBLE is used rather than GONE.
					if (obj.isFinish())
					{
						ivMore.setVisibility(View.INVISIBLE);
					}
				}
			};
		}
		else
		{
			holder = new ArrayViewHolder<ReadFont>(parent, R.layout.item_read_font_layout)
			{
				@Override
				public void setData(ReadFont obj)
				{
					super.setData(obj);
					try
					{
						TextView tvDownload = (TextView) viewHelper.getView(R.id.item_font_download_txt);
						// The tags are unique per fid. For example, fid "7" gives "downloadTxt7",
						// "useImage7" and "progressWheel7", which are exactly the tags refreshTxt
						// looks up.
						tvDownload.setTag("downloadTxt" + obj.getFid());
						TextView tvUse = (TextView) viewHelper.getView(R.id.item_font_use_image);
						tvUse.setTag("useImage" + obj.getFid());
						ProgressWheel progress = (ProgressWheel) viewHelper.getView(R.id.item_font_progress_view);
						progress.setTag("progressWheel" + obj.getFid());
						// When nothing is saved, the default of "default_font_url" makes the
						// default font's row count as in use.
						String currentFontUrl = PreferenceHelper.getInstance().getString("refresh_read_font_url",
								"default_font_url");
						TextView tvTitle = (TextView) viewHelper.getView(R.id.item_font_name_txt);
						ImageView iv = (ImageView) viewHelper.getView(R.id.item_font_image);
						TextView tvSize = (TextView) viewHelper.getView(R.id.item_font_size_txt);
						TextView tvSizeMore = (TextView) viewHelper.getView(R.id.item_more_font_size_txt);
						tvSizeMore.setVisibility(View.GONE);
						// The default font and "more" items show their name as text instead of a
						// preview image. "More" items also show their size in the separate size
						// text.
						if ("default_font_url".equals(obj.getUrl()) || obj.isMore())
						{
							tvTitle.setText(obj.getFontname());
							tvTitle.setVisibility(View.VISIBLE);
							iv.setVisibility(View.GONE);
							tvSize.setVisibility(View.GONE);
							if (obj.isMore())
							{
								tvSizeMore.setText(obj.getSize());
								tvSizeMore.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							BookImageLoader.displayImage(obj.getImg(), iv, 0);
							tvSize.setText(obj.getSize());
							tvTitle.setVisibility(View.GONE);
							iv.setVisibility(View.VISIBLE);
							tvSize.setVisibility(View.VISIBLE);
						}
						if (currentFontUrl.equals(obj.getUrl()))
						{
							tvUse.setVisibility(View.VISIBLE);
							tvDownload.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
						}
						else
						{
							// 缓存中有对应url的字体时，用缓存中的数据刷新
							ReadFont downloadFont = FontCache.getInstance().getFont(obj.getUrl());
							// A cached entry for the url is preferred because it carries the
							// download state, which the list item may not reflect.
							refreshTxt(tvDownload, tvUse, progress, downloadFont == null ? obj :
									downloadFont);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
		}
		return holder;
	}

	@Override
	protected int itemViewType(int position)
	{
		// "更多"条目使用标题布局
		return "mItemMoreId".equals(getItem(position).getFid()) ? TYPE_TITLE : TYPE_FONT;
	}

	/**
	 * 刷新字体对应的内容
	 *
	 * @param font
	 */
	public void refreshTxt(TextView tvDownload, TextView tvUse, ProgressWheel progress, ReadFont font)
	{
		// Each missing view is looked up by tag, and a throwing lookup ends the method. If the row
		// is not attached, the lookup finds nothing and the null check below returns without
		// changes.
		if (tvDownload == null)
		{
			try
			{
				tvDownload = (TextView) mRecyclerView.findViewWithTag("downloadTxt" + font.getFid());
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		if (tvUse == null)
		{
			try
			{
				tvUse = (TextView) mRecyclerView.findViewWithTag("useImage" + font.getFid());
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		if (progress == null)
		{
			try
			{
				progress = (ProgressWheel) mRecyclerView.findViewWithTag("progressWheel" + font.getFid());
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		if (tvDownload == null || tvUse == null || progress == null)
		{
			return;
		}

		try
		{
			// 判断是否已经下载
			File file = new File(font.getLocalPath());
			// Three states: a downloaded and finished file, or the default font, shows the
			// selected "start" text; a started download shows the cancel text with the progress
			// wheel; anything else shows the download text. The use marker is hidden in every
			// branch, which is why setData skips this method for the font in use.
			if ((file.exists() && font.isFinish()) || font.getUrl().equals("default_font_url"))
			{
				tvUse.setVisibility(View.GONE);
				tvDownload.setText(ResourceUtils.getString(getContext(), R.string.read_set_font_begin_start_txt));
				tvDownload.setSelected(true);
				tvDownload.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
			else if (font.isStartDownload())
			{
				tvUse.setVisibility(View.GONE);
				tvDownload.setText(ResourceUtils.getString(getContext(), R.string.main_cancel));
				tvDownload.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
			}
			else
			{
				tvUse.setVisibility(View.GONE);
				tvDownload.setText(ResourceUtils.getString(getContext(), R.string.download_txt));
				tvDownload.setSelected(false);
				tvDownload.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Updates only a row that is currently attached and tagged with this font's fid.
	 */
	public void refreshTxt(ReadFont font)
	{
		refreshTxt(null, null, null, font);
	}
}
