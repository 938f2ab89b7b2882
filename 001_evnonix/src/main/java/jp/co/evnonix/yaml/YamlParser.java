package jp.co.evnonix.yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * <pre>
 * Yamlリソースをパースするクラス。
 * 
 * 例）
 * 
 * a: test1
 * b: test2
 * project:
 *    yaml:
 *       write: test3
 *       create: test4
 *       a:
 *          b:
 *             c: test5
 *
 * 上記のYamlは以下のプロパティに変換される。
 *
 * a: test1
 * b: test2
 * project.yaml.write: test3
 * project.yaml.create: test4
 * project.yaml.a.b.c: test5
 * 
 * </pre>
 *
 */
public class YamlParser {

	/** 階層毎のインデント */
	private final static String LEVEL = "   ";

	/** プロパティ */
	private Map<String, String> properties_ = new HashMap<String, String>();

	/**
	 * コンストラクタ
	 * @param file Yamlファイル
	 */
	public YamlParser(final File file) throws IOException {
		try (final BufferedReader in = new BufferedReader(
		        new InputStreamReader(new FileInputStream(file), "UTF-8"));) {

			Stack<String> stack = new Stack<String>();

			String line = null;
			while ((line = in.readLine()) != null) {

				if (line.isEmpty()) {
					continue;
				}

				boolean isKey = line.endsWith(":");
				String fragment = null;
				if (isKey) {
					// "   yaml:" becomes "yaml.", so the joined stack entries form a dotted
					// prefix.
					fragment = line.replace(LEVEL, "").replace(':', '.');
				}

				// インデントを上位階層のキーに置き換える
				int depth = 0;
				int pos = 0;
				while (true) {
					if (!line.startsWith(LEVEL, pos)) {
						break;
					}
					// Each leading three-space unit is replaced by the stack entry at that depth.
					// Under [project., yaml.], "      write: test3" becomes
					// "project.yaml.write: test3"; spaces inside the value stay. More units than
					// entries makes stack.get throw.
					line = line.substring(0, pos) + stack.get(depth) + line.substring(pos + LEVEL.length());
					pos += stack.get(depth).length();
					depth++;
				}
				if (isKey) {
					// Pops back to depth entries so that only this key's ancestors remain before
					// it is pushed.
					if (depth != 0) {
						if (depth == stack.size()) {
							stack.push(fragment);
						} else {
							while (true) {
								if (depth == stack.size()) {
									break;
								}
								stack.pop();
							}
							stack.push(fragment);
						}
					} else {
						stack.clear();
						stack.push(fragment);
					}
				} else {
					// Splits at the first ':', so values may contain ':'. A line without ':' makes
					// substring throw.
					int sep = line.indexOf(':');
					// キー抽出
					final String key = line.substring(0, sep);
					// 値抽出
					final String value = line.substring(sep + 1).trim();

					properties_.put(key, value);
				}
			}
		} catch (IOException e) {
			throw e;
		}

	}

	/**
	 * プロパティを返す。
	 * @return プロパティ
	 */
	public Map<String, String> getProperties() {
		return properties_;
	}

}
