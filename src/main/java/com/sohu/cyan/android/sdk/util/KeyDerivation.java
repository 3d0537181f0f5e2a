/*
 * Stand-in: the rule that turns the app key into the HMAC key of the SSO sign-in is not known,
 * so the key is used as given. The stand-in server signs the same way.
 */
package com.sohu.cyan.android.sdk.util;

public class KeyDerivation {
	public static String derive(String appKey) {
		return appKey;
	}
}
