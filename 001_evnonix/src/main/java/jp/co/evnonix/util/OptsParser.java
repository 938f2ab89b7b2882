package jp.co.evnonix.util;

import java.util.List;

/**
 * 実行オプション文字列を分割する。
 */
public class OptsParser {
	private OptsParser() {}

	/**
	 * オプション文字列をコマンドと同じ規則(CommandTokenizer)で分割して追加する。
	 * 引用符はそのまま残る。
	 * 
	 * @param out 分割結果の追加先
	 * @param opts オプション文字列
	 */
	public static void parse(List<String> out, String opts) {
		CommandTokenizer tokenizer = new CommandTokenizer(opts);
		while (tokenizer.hasMoreElements()) {
			out.add(tokenizer.nextElement());
		}
	}
}
