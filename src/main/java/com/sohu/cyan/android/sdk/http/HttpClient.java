/*
 * Performs blocking HTTP calls over OkHttp, returning the response body as a string: a GET with
 * query parameters, a form-encoded POST, or a multipart upload. All three methods follow the same
 * contract: a non-success status closes the body and throws with the status attached, and an I/O
 * failure is rethrown as a network error. Optional interceptors link responses to the SDK's shared
 * session storage: one captures selected session cookies, the other replays stored cookies on
 * outgoing requests.
 */
package com.sohu.cyan.android.sdk.http;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

public class HttpClient {

	private int BUFFER_SIZE = 1024;

	private OkHttpClient client = null;

	public HttpClient() {
		client = new OkHttpClient();
	}
	
	/**
	 * Both interceptors go on the application interceptor list, so they see every request made
	 * through this client; the cookie behaviour is fixed for the client's lifetime.
	 */
	public HttpClient(boolean saveCookieFromResp, boolean sendCookieWithReq) {
		client = new OkHttpClient();
		if (saveCookieFromResp) {
			client.interceptors().add(new ReceivedCookiesInterceptor());
		}
		if (sendCookieWithReq) {
			client.interceptors().add(new AddCookiesInterceptor());
		}
	}

	public String get(String url, Map<String, String> params) throws CyanException {
		// The URL from Config.url is extended with each parameter as an encoded query pair; a null
		// map sends no query.
		HttpUrl.Builder httpBuilder = HttpUrl.parse(Config.url(url)).newBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				httpBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}
		Request request = new Request.Builder().url(httpBuilder.build()).build();
		try {
			Response response = client.newCall(request).execute();
			// The exception thrown here is unchecked, so it passes through the IOException handler
			// below with its HTTP status intact; closing the body first releases the connection.
			if (!response.isSuccessful()) {
				response.body().close();
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.code());
				throw ex;
			}
			return response.body().string();
		} catch (IOException e) {
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}

	public String multiRequest(String url, Map<String, String> params, String targetFileName, File file) throws CyanException {
		MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				multipartBuilder.addFormDataPart(param.getKey(), param.getValue());
			}
		}
		// The upload goes under the form field name "file" with an image/png content type, after
		// any text fields; targetFileName is the file name sent to the server, not the local path.
		multipartBuilder.addFormDataPart("file", targetFileName, RequestBody.create(MediaType.parse("image/png"), file));
		RequestBody requestBody = multipartBuilder.build();
		Request request = new Request.Builder().url(Config.url(url)).post(requestBody).build();
		try {
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.code());
				throw ex;
			}
			return response.body().string();
		} catch (IOException e) {
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}

	/**
	 * post
	 */
	public String post(String url, Map<String, String> params) throws CyanException {
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				formBuilder.add(param.getKey(), param.getValue());
			}
		}
		RequestBody requestBody = formBuilder.build();
		Request request = new Request.Builder().url(Config.url(url)).post(requestBody).build();
		try {
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.code());
				throw ex;
			}
			return response.body().string();
		} catch (IOException e) {
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}
	
	public class AddCookiesInterceptor implements Interceptor {
	    	@Override 
			public Response intercept(Chain chain) throws IOException {
		       Request.Builder builder = chain.request().newBuilder();
		       // Each stored cookie string is sent as its own Cookie header.
		       HashSet<String> preferences = (HashSet<String>) CyanSdk.getCookie();
		       for(String cookie : preferences)
	            builder.addHeader("Cookie", cookie);
	         return chain.proceed(builder.build());
	    }
	}
	
	public class ReceivedCookiesInterceptor implements Interceptor {
	    @Override 
		public Response intercept(Chain chain) throws IOException {
			Response originalResponse = chain.proceed(chain.request());
	        // Only responses carrying Set-Cookie headers touch the store, and then the stored set
	        // is replaced, even with an empty set when no header qualifies.
	        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
	            HashSet<String> cookies = new HashSet<String>();
	            for (String header : originalResponse.headers("Set-Cookie")) {
	            	if (header.startsWith("spsession=") || header.startsWith("spinfo=")){
	            		try {
	            			// Keeps the whole header when the value between the first '=' and the
	            			// first ';' is non-empty. For example, "spsession=abc; Path=/" is kept
	            			// and "spinfo=; Path=/" is dropped, while a header with no ';' makes
	            			// substring throw and is skipped.
	            			String value = header.substring(header.indexOf("=") + 1, header.indexOf(";"));
							if (!value.isEmpty()) {
								cookies.add(header);
							}
						} catch (Exception e) {
						}
	            	}
	            }
	            CyanSdk.setCookie(cookies);
	        }
	        return originalResponse;
        }
    }

}
