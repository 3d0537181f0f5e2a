package com.sohu.cyan.android.sdk.http;

import com.b.a.n;
import com.b.a.q;
import com.b.a.r;
import com.b.a.s;
import com.b.a.t;
import com.b.a.u;
import com.b.a.w;
import com.b.a.x;
import com.b.a.y;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.exception.CyanException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

public class HttpClient {

	private int BUFFER_SIZE = 1024;

	private u client = null;

	public HttpClient() {
		client = new u();
	}
	
	/**
	 * The cookie interceptors below are registered only when their flag is true; with both false,
	 * cookies are neither stored nor sent.
	 */
	public HttpClient(boolean saveCookieFromResp, boolean sendCookieWithReq) {
		client = new u();
		if (saveCookieFromResp) {
			client.u().add(new ReceivedCookiesInterceptor());
		}
		if (sendCookieWithReq) {
			client.u().add(new AddCookiesInterceptor());
		}
	}

	public String get(String url, Map<String, String> params) throws CyanException {
		q httpUrl = q.c(url);
		String scheme = url.regionMatches(true, 0, "https:", 0, 6) ? "https" : "http";
		q.a_2 httpBuilder = new q.a_2().a(scheme).b(httpUrl.f()).c(httpUrl.g());
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				httpBuilder.a(param.getKey(), param.getValue());
			}
		}
		httpUrl = httpBuilder.b();
		w request = new w.a_2().a(httpUrl).a();
		try {
			y response = client.a(request).a();
			// CyanException is not an IOException, so this throw keeps its HTTP status and passes
			// the catch below untouched.
			if (!response.d()) {
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.c());
				throw ex;
			}
			return response.g().e();
		} catch (IOException e) {
			// Every IOException maps to REQUEST_FAILED_CODE with httpCode left 0.
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}

	public String multiRequest(String url, Map<String, String> params, String targetFileName, File file) throws CyanException {
		t multipartBuilder = new t().a(t.e);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				multipartBuilder.a(param.getKey(), param.getValue());
			}
		}
		// The part is always named "file" and typed image/png, whatever the file holds.
		multipartBuilder.a("file", targetFileName, x.a(s.a("image/png"), file));
		x requestBody = multipartBuilder.a();
		w request = new w.a_2().a(url).a(requestBody).a();
		try {
			y response = client.a(request).a();
			if (!response.d()) {
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.c());
				throw ex;
			}
			return response.g().e();
		} catch (IOException e) {
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}

	/**
	 * post
	 */
	public String post(String url, Map<String, String> params) throws CyanException {
		n formBuilder = new n();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				formBuilder.a(param.getKey(), param.getValue());
			}
		}
		x requestBody = formBuilder.a();
		w request = new w.a_2().a(url).a(requestBody).a();
		try {
			y response = client.a(request).a();
			if (!response.d()) {
				CyanException ex = new CyanException("请求出错", CyanException.REQUEST_FAILED_CODE);
				ex.setHttpCode(response.c());
				throw ex;
			}
			return response.g().e();
		} catch (IOException e) {
			throw new CyanException("网络无法连接，请检查网络设置", CyanException.REQUEST_FAILED_CODE);
		}
	}
	
	public class AddCookiesInterceptor implements r {
	    	@Override 
			public y intercept(r.a_2 chain) throws IOException {
		       w.a_2 builder = chain.a().g();
		       // The cast requires the stored set to be a HashSet; each string becomes its own
		       // Cookie header.
		       HashSet<String> preferences = (HashSet<String>) CyanSdk.getCookie();
		       for(String cookie : preferences)
	            builder.b("Cookie", cookie);
	         return chain.a(builder.a());
	    }
	}
	
	public class ReceivedCookiesInterceptor implements r {
	    @Override 
		public y intercept(r.a_2 chain) throws IOException {
			y originalResponse = chain.a(chain.a());
	        // The stored set is replaced whenever any Set-Cookie header arrives, even if none
	        // qualify, so it can become empty.
	        if (!originalResponse.a("Set-Cookie").isEmpty()) {
	            HashSet<String> cookies = new HashSet<String>();
	            for (String header : originalResponse.a("Set-Cookie")) {
	            	// Kept only with a non-empty value before the first ';', e.g. "spsession=abc;
	            	// Path=/" is kept and "spinfo=; Path=/" is dropped. A header without ';'
	            	// throws in substring and is skipped.
	            	if (header.startsWith("spsession=") || header.startsWith("spinfo=")){
	            		try {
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
