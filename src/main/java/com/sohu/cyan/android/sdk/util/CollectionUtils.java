package com.sohu.cyan.android.sdk.util;

import java.util.Collection;

public class CollectionUtils {
	public static <T> String join(Collection<T> col, String delimiter) {
		StringBuffer sb = new StringBuffer();
		for (T t : col) {
			sb.append(String.valueOf(t)).append(delimiter);
		}
		if (sb.length() > 0) {
			// The whole trailing delimiter is removed, whatever its length.
			// For example, [a,b] joined with "," gives "a,b".
			sb.delete(sb.length() - delimiter.length(), sb.length());
		}
		return sb.toString();
	}

	public static <T> boolean isNotEmpty(Collection<T> col) {
		return col != null && col.size()>0;
	}

	public static <T> boolean isEmpty(Collection<T> col) {
		// A null collection counts as empty.
		return col != null && col.size()>0?false:true;
	}
}
