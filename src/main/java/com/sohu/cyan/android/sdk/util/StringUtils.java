/*
 * hasText is true for any non-null, non-empty string, whitespace-only included; isBlank is its
 * exact negation.
 */
package com.sohu.cyan.android.sdk.util;

public class StringUtils {
	public static boolean hasText(String str) {
		if (str == null || "".equals(str)) {
			return false;
		}
		return true;
	}

	public static boolean isBlank(String str) {
		if (!hasText(str)) {
			return true;
		}
		return false;
	}

}
