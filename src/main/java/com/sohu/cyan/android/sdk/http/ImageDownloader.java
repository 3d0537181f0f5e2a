/*
 * Fetches a bitmap by URL on an AsyncTask worker and reports to the listener on the main thread.
 * It serves the image from the database cache when present, and otherwise downloads, decodes and
 * caches it.
 */
package com.sohu.cyan.android.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.ImageResp;
import com.sohu.cyan.android.sdk.util.DatabaseHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Integer, ImageResp> {

	private CyanException exception;
	private DatabaseHelper dbh;
	private ImageRequestListener listener;

	public ImageDownloader(DatabaseHelper dbh, ImageRequestListener listener) {
		this.dbh = dbh;
		this.listener = listener;
	}

	@Override
	protected ImageResp doInBackground(String... params) {
		ImageResp imageResp = new ImageResp();
		imageResp.url = params[0];
		Bitmap b = null;
		if (dbh != null)
			b = dbh.getBitmap(params[0]);
		if (b != null) {
			imageResp.bitmap = b;
		} else {
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				imageResp.bitmap = BitmapFactory.decodeStream(is);
				// Caches only bitmaps under 1 MiB of pixel memory: a 400x300 ARGB_8888 image has
				// 1600 row bytes times 300 rows, or 480,000 bytes, so it is stored.
				if (dbh != null && imageResp.bitmap.getRowBytes() * imageResp.bitmap.getHeight() < 1024 * 1024) {
					dbh.cacheBitmap(params[0], imageResp.bitmap);
				}
				is.close();
			} catch (Exception e) {
				// Any failure, including decoding, becomes a request-failed exception that
				// onPostExecute routes to onRequestFailed.
				exception = new CyanException("download img error,url:" + params[0], CyanException.REQUEST_FAILED_CODE);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return imageResp;
	}

	@Override
	protected void onPostExecute(ImageResp imageResp) {
		if (exception == null) {
			listener.onRequestSucceeded(imageResp);
		} else {
			listener.onRequestFailed(exception);
		}
	}

}
