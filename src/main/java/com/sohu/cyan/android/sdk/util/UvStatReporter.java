/*
 * Reports a visit by sending client_id, uuid and platform as parameters of a GET to a stats
 * endpoint, on a new thread per call so the caller never waits. A CyanException is only logged,
 * and every thread shares one HttpClient.
 */
package com.sohu.cyan.android.sdk.util;

import android.util.Log;

import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class UvStatReporter {
	
	private static HttpClient httpClient = new HttpClient();
	
	public static void reportUvStat(final String clientId, final String uuid, final String platform){
		new Thread(){
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("client_id", clientId);
				map.put("uuid", uuid);
				map.put("platform", platform);
				try {
					httpClient.get("http://stats.example/stat/uvstat", map);
				} catch (CyanException e) {
					Log.d("cyan", "stat error");
				}
			};
		}.start();
	}

}
