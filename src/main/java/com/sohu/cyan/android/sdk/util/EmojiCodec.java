/*
 * Rewrites each character outside an allowed set into an [emoji:hex] token whose hex comes from
 * toUnicodeHex, leaving all other text in place.
 */
package com.sohu.cyan.android.sdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiCodec {
	public static String encodeEmojis(String s) {
		String regEx = "[^(\u2e80-\u9fff\\w\\s`~!@#\\$%\\^&\\*\\(\\)_+-？（）——=\\[\\]{}\\|;。，、《》”：；“！……’:‘\"<,>\\.?/\\\\*')]";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(s);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, "[emoji:" + toUnicodeHex(matcher.group(0)) + "]");
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	public static String toUnicodeHex(String s) {
		if (s == null)
			s = "";
		StringBuffer sb = new StringBuffer(1000);
		sb.setLength(0);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each UTF-16 unit becomes four hex digits, high byte then low, each zero-padded; 'A'
			// gives 0041, and the surrogate pair of U+1F600 gives d83dde00.
			String s1 = Integer.toHexString(c >>> 8);
			if (s1.length() == 1) {
				sb.append("0");
			}
			sb.append(s1);
			s1 = Integer.toHexString(c & 0xff);
			if (s1.length() == 1) {
				sb.append("0");
			}
			sb.append(s1);
		}
		return new String(sb);
	}
}
