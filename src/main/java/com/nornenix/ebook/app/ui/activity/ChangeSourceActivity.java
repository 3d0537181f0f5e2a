/*
 * Lists alternative sources for one chapter of a book and replaces that chapter's text with the
 * content of the source the user taps. A refresh puts the chapter's current URL first as the
 * default entry, then fetches more sources from the server. sourceLoaded stays false until that
 * request succeeds or fails, and taps are ignored until then. A tap downloads the chapter on a
 * background AsyncTask by one of three routes; on success a CHANGE_SOURCE_KEY event is posted over
 * EventBus and the screen finishes.
 */
package com.nornenix.ebook.app.ui.activity;

import org.greenrobot.eventbus.EventBus;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ChapterSourceAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.net.NetClient;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.manager.JsonCallback;
import com.nornenix.ebook.app.net.manager.StoragePaths;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.book.BookChapterManager;
import com.nornenix.ebook.app.ui.book.BookshelfManager;
import com.nornenix.ebook.app.ui.book.ChapterPager;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.HtmlUtils;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSourceActivity extends BaseRVActivity<ChapterSource> {

	private EasyRecyclerView recyclerView;
	private ChapterBean chapterBean;
	private String bookId;
	private String sourceUrl;
	private String bookName;
	private String author;
	// 章节名称
	private String chapterName = "";
	/**
	 * Set in both request callbacks. onItemClick does nothing while it is false, so no download
	 * starts before the source list has settled.
	 */
	private boolean sourceLoaded;
	private AsyncTask<Void, Void, Boolean> loadTask;

	private void initView() {
		initTopBarOnlyTitle(R.id.change_source_actionbar, chapterName);
		recyclerView = findViewById(R.id.easy_recyclerview);
	}

	private void initList() {
		recyclerView.setAutoAddItem(false);
		initAdapter(recyclerView, ChapterSourceAdapter.class, true, false);
		recyclerView.setRefreshing(true);
		mAdapter.setOnItemClickListener(this);
	}

	private void loadChangeSources() {
		// The chapter name is sanitized before it goes into the query. sourceUrl is kept because
		// onDestroy cancels requests by it.
		sourceUrl = ServerUrls.getUrlSourceUrl(bookName, author, sanitizeFileName(chapterName));
		HttpHelper.newRequester(this, HttpHelper.HttpMethod.get)
				.setUrl(sourceUrl).execute(new JsonCallback() {

			@Override
			public void onFailure(String errMsg) {
				// A failure still marks the list as settled, so taps on the default entry work.
				sourceLoaded = true;
				recyclerView.setRefreshing(false);
			}

			@Override
			public void onSuccess(JSONObject data) {
				JSONArray array = data.optJSONArray("data");
				if (array != null) {
					List<ChapterSource> results = GsonDataHelper.forChapterSource(array);
					if (results != null && results.size() > 0) {
						int size = results.size();
						for (int i = 0; i < size; i++) {
							ChapterSource chapterSource = results.get(i);
							// Moves the first "推荐源" entry to the front, so [A, 推荐源, B] becomes
							// [推荐源, A, B]. addAll appends, so the default entry added in onRefresh
							// stays above them.
							if ("推荐源".equals(chapterSource.getWebName())) {
								ChapterSource source = results.remove(i);
								results.add(0, source);
								break;
							}
						}
						mAdapter.addAll(results);
						mAdapter.notifyDataSetChanged();
					}
				}
				recyclerView.setRefreshing(false);
				sourceLoaded = true;
			}
		});
	}

	public void showLoading() {
		recyclerView.showProgress();
	}

	public void hideLoading() {
		recyclerView.showRecycler();
		recyclerView.setRefreshing(false);
	}

	@Override
	protected int getToolBarMenuView() {
		return 0;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the reader is not in portrait, this screen follows in landscape and swipe-back is
		// turned off.
		if (!BookshelfManager.getInstance().isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getSwipeBackLayout().setEnableGesture(false);
		}
		setContentView(R.layout.activity_change_source);
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		author = intent.getStringExtra("author");
		chapterBean = (ChapterBean) intent.getSerializableExtra("chapterBean");
		// Without a chapterBean, chapterName stays empty, onRefresh adds nothing and taps are
		// ignored.
		if (chapterBean != null) {
			chapterName = chapterBean.getName();
		}
		initView();
		initList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static immersive flag on ImmersiveHelper when this screen is destroyed.
		ImmersiveHelper.immersive = false;
		// 注销请求
		HttpHelper.cancelRequests(sourceUrl);
	}

	@Override
	protected void onEventCallback(ParamHolder paramHolder) {

	}

	@Override
	public void onItemClick(int position) {
		if (sourceLoaded && chapterBean != null) {
			ChapterSource chapterSource = mAdapter.getItem(position);
			final String url = chapterSource.getUrl();
			final String regRule = chapterSource.getRegRule();
			final String replacement = chapterSource.getReplacement();
			final String webName = chapterSource.getWebName();
			loadTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean isSuccess = false;
					// Route 1: the tapped URL is the chapter's own, as for the default entry added
					// in onRefresh, so the chapter is fetched again through BookChapterManager.
					if (url.equals(chapterBean.getUrl())) {
						isSuccess = BookChapterManager.downloadChapter(bookId, chapterBean.getOid());
					} else if("推荐源".equals(webName)){
						try {
							File epubZipFile = new File(StoragePaths.getInstance()
									.getFileDir(), System.currentTimeMillis() + ".zip");
							File unZipOfEpubDir = new File(StoragePaths.getInstance()
									.getUnzipDir(), epubZipFile.getName());
							if (FileUtils.downloadFile(url, epubZipFile)
									&& FileUtils.extractZip(epubZipFile,
									unZipOfEpubDir)) {
								File[] files = unZipOfEpubDir.listFiles();
								if (files != null) {
									if (files.length > 0) {
										File file = files[0];
										if (file != null) {
											if (file.exists()) {
												String content = FileUtils.readFileToString(file.getAbsolutePath(),
														CharsetDetector.detect(FileUtils.readFileBytes(file)));
												String zipFilePath = StoragePaths.getCachePath()
														+ "/" + bookId + "/" + "1";
												FileUtils.writeStringToFile(zipFilePath, chapterBean.getOid()
														+ ".txt", content);
												isSuccess = true;
											}
										}
										try {
											file.delete();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
							// The zip and the extracted directory are removed whether or not
							// extraction worked. Each delete has its own try, so one failure does
							// not skip the other.
							try {
								epubZipFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								deleteRecursively(unZipOfEpubDir);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Route 3: any other source is an HTML page, parsed with its own rule and
						// replacement.
						isSuccess = downloadChapter(url,
								regRule, replacement);
					}
					return isSuccess;
				}

				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					try {
						hideLoading();
						// The event carries only its name. Success finishes this screen; failure
						// leaves it open so another source can be tried.
						if (success) {
							ParamHolder<ChapterBean> paramHolder = new ParamHolder<ChapterBean>();
							paramHolder.setName("CHANGE_SOURCE_KEY");
							EventBus.getDefault().post(paramHolder);
							finish();
						} else {
							ToastUtils.show(ChangeSourceActivity.this, R.string.tips_loadfaild_txt);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static final char[] UnsafeFileChar = {':', '\"', '\"', '?', '|', '*'};
	private static final char[] SafeFileChar = {'：', ' ', ' ', '？', '╎', '﹡'};

	/**
	 * Swaps each character in UnsafeFileChar for the lookalike at the same index in SafeFileChar,
	 * so "Part 1: End?" becomes "Part 1： End？".
	 */
	private String sanitizeFileName(String name) {
		return name.replace(UnsafeFileChar[0], SafeFileChar[0])
				.replace(UnsafeFileChar[1], SafeFileChar[1])
				.replace(UnsafeFileChar[2], SafeFileChar[2])
				.replace(UnsafeFileChar[3], SafeFileChar[3])
				.replace(UnsafeFileChar[4], SafeFileChar[4])
				.replace(UnsafeFileChar[5], SafeFileChar[5]);
	}

	/**
	 * Works depth-first, removing children before their directory, because File.delete fails on a
	 * non-empty directory.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Fetches the url synchronously on the calling thread, which is why it is only called from
	 * doInBackground. Returns true only after the cleaned text has been written.
	 */
	private boolean downloadChapter(String url, String regRule, String repRule) {
		boolean isSuccess = false;
		BufferedInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			Request request = new Request
					.Builder()
					.url(url)
					.tag(url)
					.get()
					.build();
			Response response = NetClient.getInstance().getOkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				outputStream = new ByteArrayOutputStream();
				inputStream = new BufferedInputStream(response.body().byteStream());
				byte[] data = new byte[1024];
				int len;
				// Reads the whole body in 1024-byte chunks before decoding, so the charset can be
				// detected from the full byte array.
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				inputStream.close();
				String code = CharsetDetector.detect(outputStream.toByteArray());
				// 正则匹配
				String result = new String(outputStream.toByteArray(), code);
				// HTML line breaks and paragraph tags become CRLF before extraction, so each
				// paragraph stays a separate line after the split below.
				result = result.replaceAll("<br/>", "\r\n")
						.replaceAll("&nbsp;", "")
						.replaceAll("<br>", "\r\n")
						.replaceAll("<br />", "\r\n")
						.replaceAll("</br>", "\r\n")
						.replaceAll("<p>", "\r\n");
				result = HtmlUtils.extractByXPath(result, regRule, repRule);
				StringBuffer stringBuffer = new StringBuffer();
				// Keeps trimmed, non-empty lines that contain Chinese, indents each by eight
				// spaces and joins them with CRLF. For example, if extraction yields "\r\n一\r\n二",
				// the split gives ["", "一", "二"] and the file holds "        一\r\n        二".
				String[] sourceStrArray = result.split("\r\n");
				int count = sourceStrArray.length;
				for (int i = 0; i < count; i++) {
					String line = sourceStrArray[i].trim();
					if (!TextUtils.isEmpty(line)) {
						if (ChapterPager.containsChinese(line)) {
							if (!TextUtils.isEmpty(line)) {
								stringBuffer.append("        " + line);
								if (i != count - 1) {
									stringBuffer.append("\r\n");
								}
							}
						}
					}
				}
				String mContent = stringBuffer.toString();
				// Uses the same directory and file name as route 2, so both routes write the
				// chapter's text to the same file.
				FileUtils.writeStringToFile(StoragePaths.getCachePath()
						+ "/" + bookId + "/" + "1", chapterBean.getOid()
						+ ".txt", mContent);
				isSuccess = true;
			} else {
				// A non-success status only closes the body and returns false.
				response.body().close();
			}
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	@Override
	protected void onItemMenuSelected(MenuItem menuItem) {

	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Rebuilds the list from scratch: the first row is the chapter's current URL under the
		// default-source label, and the server's sources are appended after it.
		mAdapter.clear();
		if (chapterBean != null) {
			ChapterSource chapterSource = new ChapterSource();
			chapterSource.setUrl(chapterBean.getUrl());
			chapterSource.setWebName(getString(R.string.book_defult_source_txt));
			mAdapter.add(chapterSource);
			mAdapter.notifyDataSetChanged();
			loadChangeSources();
		}
	}

}
