/*
 * Runs a typed request on an AsyncTask worker and reports the outcome to a listener on the main
 * thread. A thrown exception, a null parse result or a positive server error code each become a
 * failure callback.
 */
package com.sohu.cyan.android.sdk.http;

import android.os.AsyncTask;
import android.os.Build;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;

import java.util.concurrent.ThreadPoolExecutor;

public class HttpExcuter<T extends CyanBaseResp> extends
		AsyncTask<Object, Float, T> {

	private CyanRequest<T> request;

	private CyanRequestListener<T> listener;

	private CyanException exception;

	static {
		// From API 11 the shared AsyncTask pool drops its oldest queued task when full instead of
		// rejecting new ones; this applies to every task using that executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			((ThreadPoolExecutor) THREAD_POOL_EXECUTOR)
					.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
		}
	}

	public HttpExcuter(CyanRequest<T> request, CyanRequestListener<T> listener) {

		this.request = request;
		this.listener = listener;
	}

	@Override
	protected T doInBackground(Object... params) {
		T result = null;
		try {
			result = request.request();
		} catch (CyanException e) {
			exception = e;
		}
		return result;
	}

	@Override
	protected void onPostExecute(T result) {

		if (exception != null) {
			listener.onRequestFailed(exception);
		} else {
			if (result == null) {
				CyanException ce = new CyanException();
				ce.errorCode = CyanException.DATA_ERROR_CODE;
				ce.errorMessage = "data error";
				listener.onRequestFailed(ce);
			} else if (result.error_code > 0) {
				listener.onRequestFailed(new CyanException(result.error_msg,
						result.error_code));
			} else {
				listener.onRequestSucceeded(result);
			}
		}
	}
}
