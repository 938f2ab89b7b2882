/*
 * Turns a flat map of dot-separated keys into indented YAML text, three spaces per level. Entries
 * are copied into a TreeMap and consumed in key order through one iterator. The stack holds the
 * parent segments of the last written key, so only parent levels that differ from it get a header
 * line. After each dotted key, the following two-segment keys sharing its prefix are written at
 * the same indent and removed through the same iterator.
 */
package jp.co.evnonix.yaml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Yaml {

	/** 階層毎のインデント */
	private final static String LEVEL = "   ";

	/**
	 * プロパティ形式をYamlへ変換する。
	 * <pre>
	 * project.yaml.write
	 *
	 * のようなリソースからなるプロパティを以下のように変換する。
	 *
	 * project:
	 *    yaml:
	 *       write ...
	 *</pre>
	 * @param properties Yamlリソースから読み込んだプロパティ
	 * @return Yaml形式の文字列
	 */
	public static String toYaml(final Map<String, String> properties) {

		final Map<String, String> sorted = new TreeMap<String, String>(properties);
		final StringBuilder sb = new StringBuilder();

		final Iterator<String> it = sorted.keySet().iterator();

		List<String> stack = new ArrayList<String>();

		while (it.hasNext()) {

			final String key = it.next();
			final String value = sorted.get(key);
			// Removing the current key first makes the next sorted key the first one getKeyPairs
			// sees.
			it.remove();

			final String[] split = key.split("\\.");
			final List<String> keys = Arrays.asList(split);

			if (keys.size() == 1) {
				sb.append(key).append(':').append(' ').append(value).append(System.lineSeparator());
				// A one-segment key is written at column zero and the stack is reset, so the next
				// dotted key writes all its headers.
				stack = new ArrayList<String>();
				continue;
			}

			// スタック内容と比較
			int index = 0;
			// Headers start at the first parent level that differs from the stack, and -1 means
			// the whole parent path matches, so none are written; with stack [project, yaml], key
			// project.db.url gets index 1 and the single header "   db:".
			if (stack.isEmpty() || (index = compareStack(keys, stack)) >= 0) {
				// スタックからあふれた差分を設定する。
				for (int i = index; i < keys.size() - 1; i++) {
					for (int j = 0; j < i; j++) {
						sb.append(LEVEL);
					}
					sb.append(keys.get(i)).append(':').append(System.lineSeparator());
				}
			}
			// Key設定
			for (int i = 0; i < keys.size() - 1; i++) {
				sb.append(LEVEL);
			}
			sb.append(keys.get(keys.size() - 1)).append(':').append(' ').append(value)
			        .append(System.lineSeparator());

			// 同一階層での連続キーチェック
			List<KeyPair> keyPairs = getKeyPairs(sorted, getPrefix(keys) + ".", 2);
			for (KeyPair keyPair : keyPairs) {
				for (int i = 0; i < keys.size() - 1; i++) {
					sb.append(LEVEL);
				}
				sb.append(keyPair.key).append(':').append(' ').append(keyPair.value)
				        .append(System.lineSeparator());
				// Each collected pair was a leading remaining key, so advancing the iterator lands
				// on it and removes it.
				it.next();
				it.remove();
			}

			stack = getStack(keys);
		}
		return sb.toString();
	}

	/**
	 * スタックとキーの階層の比較
	 * @param keys キーリスト
	 * @param stack スタックリスト
	 * @return 差分を返す。スタックと一致している場合は-1が返る。
	 */
	private static int compareStack(final List<String> keys, final List<String> stack) {
		// Counts matching leading parent segments, stopping at the shorter of the parent path and
		// the stack.
		int index = 0;
		for (int i = 0; i < keys.size() - 1; i++) {
			if (i >= stack.size()) {
				break;
			}
			if (!keys.get(i).equals(stack.get(i))) {
				return index;
			}
			index++;
		}
		if (keys.size() - 1 == stack.size()) {
			return -1;
		}
		return index;
	}

	/**
	 * 末尾を除いたキーの階層からスタックを作成する。
	 * @param keys キーリスト
	 * @return スタックリスト
	 */
	private static List<String> getStack(final List<String> keys) {
		List<String> stack = new ArrayList<String>();
		for (int i = 0; i < keys.size() - 1; i++) {
			stack.add(keys.get(i));
		}
		return stack;
	}

	/**
	 * キーのプレフィックスを作成する。
	 * @param keys キーリスト
	 * @return プレフィックス
	 */
	private static String getPrefix(final List<String> keys) {
		// [project, yaml, write] gives "project.yaml".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size() - 1; i++) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(keys.get(i));
		}
		return sb.toString();
	}

	/**
	 * KeyPair
	 */
	private static class KeyPair {

		public String key;

		public String value;

		public KeyPair(final String key, final String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * KeyPairリストを返す。
	 * @param map マップ
	 * @param prefix 接頭辞
	 * @param depth 階層
	 * @return KeyPairリスト
	 */
	private static List<KeyPair> getKeyPairs(final Map<String, String> map, final String prefix,
	        final int depth) {
		final List<KeyPair> keyPairs = new ArrayList<KeyPair>();
		{
			// Scans from the first remaining key and stops at the first one outside the prefix or
			// not exactly depth segments long; with {a.c, a.d, x} and prefix "a." it yields c and
			// d.
			for (String key : map.keySet()) {
				if (!key.startsWith(prefix)) {
					break;
				}
				final List<String> keys = Arrays.asList(key.split("\\."));
				if (keys.size() != depth) {
					break;
				}
				KeyPair keyPair = new KeyPair(keys.get(depth - 1), map.get(key));
				keyPairs.add(keyPair);
			}
		}

		return keyPairs;
	}

}
