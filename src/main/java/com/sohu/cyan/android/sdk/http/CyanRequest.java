/*
 * Base for typed API calls: a subclass fixes the response class through its type argument and
 * supplies the endpoint, parameters and request kind. request() then sends the call synchronously
 * through a fresh HttpClient and maps the JSON body onto that class. Transport failures surface as
 * thrown exceptions, while a body that fails to parse becomes a null result.
 */
package com.sohu.cyan.android.sdk.http;

import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.response.CyanBaseResp;
import com.sohu.cyan.android.sdk.util.JsonMapper;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class CyanRequest<T extends CyanBaseResp> {
	
	public enum RequestType {
		POST,GET,MULTI
	}
	
	private String api_url;
	
	private Map<String,String> params;
	
	private RequestType type;
	
	private Type responseType;
	
	private String targetFileName;

	private File file;
	
	private boolean saveCookieFromResp = false;
	
	private boolean sendCookieWithReq = false;
	
	protected CyanRequest(String api_url, Map<String, String> params,RequestType type,boolean saveCookieFromResp,boolean sendCookieWithReq){
		this.api_url = api_url;
		this.params = params;
		this.type = type;
		this.saveCookieFromResp = saveCookieFromResp;
		this.sendCookieWithReq = sendCookieWithReq;
		// Reads the type argument from the direct superclass, so a subclass declared as extending
		// this class with SomeResp yields SomeResp. An instance of an unparameterized subclass, or
		// of a class derived from a concrete subclass, makes the ParameterizedType cast fail.
		responseType = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	protected CyanRequest(String api_url, Map<String, String> params,RequestType type){
		this.api_url = api_url;
		this.params = params;
		this.type = type;
		responseType = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	/**
	 * Multipart uploads are fixed to the MULTI kind, and the file and target name are set only
	 * through this constructor.
	 */
	protected CyanRequest(String api_url, Map<String, String> params, File file, String targetFileName){
		this.api_url = api_url;
		this.params = params;
		this.type = RequestType.MULTI;
		this.targetFileName = targetFileName;
		this.file = file;
		responseType = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	public T request() throws CyanException {
		T data = null;
		String response = null;
		HttpClient client = new HttpClient(saveCookieFromResp, sendCookieWithReq);
		switch (type) {
		case POST:
			response = client.post(api_url, params);
			break;
		case GET:
			response = client.get(api_url, params);
			break;
		case MULTI:
			response = client.multiRequest(api_url, params, targetFileName, file);
			break;
		default:
			break;
		}

		// parse the response body into the subclass's declared response type
		try {
			// Parse errors are logged with the response, URL and parameters and then swallowed,
			// leaving data null; the async executor reports that null as a data error.
			data = (T)JsonMapper.fromJson(response, (Class<T>)responseType);
		} catch (Exception e) {
			Log.e("cyan", "parse data error!response:" + response + ",api_url:" + api_url + ",params:" + params, e);
		}
		return data;
	}
	
}
