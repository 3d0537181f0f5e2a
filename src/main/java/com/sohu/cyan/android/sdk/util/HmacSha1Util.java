/*
 * Computes an HMAC-SHA1 of the UTF-8 value under a key first transformed by KeyDerivation.derive,
 * and returns the digest as Base64 without line breaks. The caught crypto and encoding errors
 * yield an empty string.
 */
package com.sohu.cyan.android.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Util {

	public static String hmacSha1(String value, String key) {
		try {
			key = KeyDerivation.derive(key);
			
			String type = "HMACSHA1";
			SecretKeySpec mac = new SecretKeySpec(key.getBytes("UTF-8"), type);
			Mac mac2 = Mac.getInstance(type);
			mac2.init(mac);
			byte[] vBytes = value.getBytes("UTF-8");
			byte[] res = mac2.doFinal(vBytes);
			String hmac = Base64.encodeToString(res, Base64.NO_WRAP);
			return hmac;
		} catch (NoSuchAlgorithmException e1) {

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {

		}
		return "";

	}

}
