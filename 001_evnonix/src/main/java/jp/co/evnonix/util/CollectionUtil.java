/*
 * Static helpers that join a collection into a string and read a map value with a fallback.
 */
package jp.co.evnonix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Java コレクションユーティリティ
 */
public class CollectionUtil {

	private CollectionUtil() {}

	/**
	 * コレクション内オブジェクトを結合して文字列にして返します。
	 */
	public static String join(final Collection<?> c, String joint) {
		final StringBuilder s = new StringBuilder();
		boolean first = true;
		// The separator goes only between elements: [a, b] joined with - gives a-b, and an empty
		// collection gives an empty string.
		for (final Iterator<?> it = c.iterator(); it.hasNext();) {
			if (first) {
				first = false;
			}
			else {
				s.append(joint);
			}
			s.append(it.next().toString());
		}
		return new String(s);
	}

	/**
	 * Map 値取得。指定の key が含まれている場合はその値を返し、それ以外の場合は指定の
	 * デフォルト値を返します。
	 */
	public static String get(final Map<?, String> map, final String key, String def) {
		// A key mapped to null returns null, not def, because containsKey is checked rather than
		// the value.
		return map.containsKey(key) ? map.get(key) : def;
	}

	/**
	 * Map 値取得。指定の key が含まれている場合はその値を返し、それ以外の場合は ""
	 * を返します。
	 */
	public static String get(final Map<?, String> map, final String key) {
		return get(map, key, "");
	}

}
