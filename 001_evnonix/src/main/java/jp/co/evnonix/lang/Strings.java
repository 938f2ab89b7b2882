package jp.co.evnonix.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Strings {
	private Strings() {}
	
	/**
	 * 任意の文字群が最初に現れる位置を返す
	 * 
	 * @param s 検索対象
	 * @param chs 検索文字群
	 * @return 文字群が最初に現れた位置（INDEX）
	 */
	public static int findFirstOf(String s, String chs) {
		// Returns -1 when s is empty or no char of s is in chs; an empty chs always gives -1.
		for (int i = 0; i < s.length(); i++) {
			if (chs.indexOf(s.charAt(i)) != -1) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 含まれない文字が最初に現れる位置を返す
	 * 
	 * @param s 検索対象
	 * @param chs 検索文字群
	 * @return 含まれない文字が最初に現れた位置（INDEX）
	 */
	public static int findFirstNotOf(String s, String chs) {
		// With an empty chs, any non-empty s gives 0.
		for (int i = 0; i < s.length(); i++) {
			if (chs.indexOf(s.charAt(i)) == -1) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 任意の文字群が最後に現れる位置を返す
	 * 
	 * @param s 検索対象
	 * @param chs 検索文字群
	 * @return 文字群が最後に現れた位置（INDEX）
	 */
	public static int findLastOf(String s, String chs) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (chs.indexOf(s.charAt(i)) != -1) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 含まれない文字が最後に現れる位置を返す
	 * 
	 * @param s 検索対象
	 * @param chs 検索文字群
	 * @return 含まれない文字が最後に現れた位置（INDEX）
	 */
	public static int findLastNotOf(String s, String chs) {
		for (int i = s.length() - 1; i >= 0; i--) {
			if (chs.indexOf(s.charAt(i)) == -1) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 文字列からエスケープ処理を解除して返す
	 * 
	 * @param s エスケープが含まれる文字列
	 * @return エスケープが解除された文字列
	 */
	public static String unescape(String s) {
		// A backslash is dropped and maps the next char: r, n, b, f and t become control chars, s
		// becomes a space, and any other char stands for itself, e.g. backslash + q gives "q".
		StringBuilder result = new StringBuilder();
		boolean onEscape = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				// Two backslashes in a row yield one and end the escape.
				if (onEscape) { result.append('\\'); }
				onEscape = !onEscape;
			} else {
				if (onEscape) {
					switch (ch) {
						case 'r': result.append('\r'); break;
						case 'n': result.append('\n'); break;
						case 'b': result.append('\b'); break;
						case 'f': result.append('\f'); break;
						case 't': result.append('\t'); break;
						case 's': result.append(' ');  break;
						default:  result.append(ch);   break;
					}
				} else {
					result.append(ch);
				}
				onEscape = false;
			}
		}
		// A lone backslash at the very end is dropped.
		return new String(result);
	}
	
	/**
	 * 文字列に対してエスケープ処理をして返す
	 * 
	 * @param s エスケープ処理をする文字列
	 * @return エスケープが追加された文字列
	 */
	public static String escape(String s) {
		// unescape reverses every mapping here, so unescape(escape(s)) equals s; spaces stay as
		// they are even though unescape accepts the s escape.
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '"':  result.append("\\\"");  break;
				case '\\': result.append("\\\\");  break;
				case '\n': result.append("\\n");   break;
				case '\r': result.append("\\r");   break;
				case '\f': result.append("\\f");   break;
				case '\b': result.append("\\b");   break;
				case '\t': result.append("\\t");   break;
				default:   result.append(ch);      break;
			}
		}
		return new String(result);
	}
	
	/**
	 * 文字列が空か否かの判定をして返す(NULLも空の対象となる)
	 * 
	 * @param s 判定対象文字列
	 * @return 空の場合はtrue
	 */
	public static boolean isEmpty(String s) {
		return ((s == null) || (s.length() == 0));
	}
	
	/**
	 * 文字列がNULLの場合、空("")に変換して返す
	 * 
	 * @param s 判定対象文字列
	 * @return NULLの場合は空、それ以外の場合はそのままの文字列
	 */
	public static String emptyIfNull(String s) {
		return ifNull(s, "");
	}

	/**
	 * 文字列がNULLの場合、任意の文字列に変換して返す
	 * 
	 * @param s 判定対象文字列
	 * @param alt NULL時に置き換える文字列
	 * @return NULLの場合はNULL時文字列、それ以外の場合はそのままの文字列
	 */
	public static String ifNull(String s, String alt) {
		return s == null ? alt : s;
	}
	
	/**
	 * 文字列をキャピタライズして返す
	 * 
	 * @param s 対象文字列
	 * @return 最初の文字を大文字にし、後に続く文字列をすべて小文字にした文字列
	 */
	public static String capitalize(String s) {
		// Empty input is returned as is and null throws; toLowerCase uses the default locale.
		if (s.length() == 0) { return s; }
		return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
	}
	
	/**
	 * 文字列からアッパーキャメルに変換して返す
	 * 
	 * @param s 対象文字列
	 * @return 各区切りごとに先頭を大文字にし、後に続く文字を小文字にした文字列
	 */
	public static String toUpperCamelCase(String s) {
		StringBuilder ret = new StringBuilder();
		// Tokens are split on whitespace only: "foo BAR baz" gives "FooBarBaz".
		StringTokenizer tokens = new StringTokenizer(s);
		String token = null;
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			ret.append(Strings.capitalize(token));
		}
		return new String(ret);
	}
	
	/**
	 * 文字列からローワーキャメルに変換して返す
	 * 
	 * @param s 対象文字列
	 * @return 各区切りごとに先頭文字以外を大文字にし、後に続く文字を小文字にした文字列
	 */
	public static String toLowerCamelCase(String s) {
		StringBuilder ret = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer(s);
		String token = null;
		boolean first = true;
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			// The first token is kept exactly as written, so "Foo bar" gives "FooBar".
			if (first) {
				ret.append(token);
				first = false;
				continue;
			}
			ret.append(Strings.capitalize(token));
		}
		return new String(ret);
	}
	
	/**
	 * 文字列からスネークケースに変換して返す
	 * 
	 * @param s 対象文字列
	 * @return すべてアンダーバーで連結し、連結されたもの全部を小文字にした文字列
	 */
	public static String toSnakeCase(String s) {
		StringBuilder ret = new StringBuilder();
		// Runs of whitespace become one underscore: "Foo  Bar" gives "foo_bar".
		StringTokenizer tokens = new StringTokenizer(s);
		boolean first = true;
		while (tokens.hasMoreTokens()) {
			if (first) { first = false; } else { ret.append('_'); }
			ret.append(tokens.nextToken());
		}
		return new String(ret).toLowerCase();
	}
	
	/**
	 * 文字列を任意の文字群で分割して結果を返す
	 * 
	 * @param s 対象文字列
	 * @param separators 分割文字群
	 * @return 分割文字列のリスト(文字群に含まれるどの文字で分割しても結果が返る)
	 */
	public static List<String> split(String s, String separators) {
		List<String> ret = new ArrayList<String>();
		// Each char of separators splits, and empty tokens are dropped: ("a,,b", ",") gives [a,
		// b]; an empty s gives an empty list.
		StringTokenizer tokens = new StringTokenizer(s, separators);
		while (tokens.hasMoreTokens()) { ret.add(tokens.nextToken()); }
		return ret;
	}
	
	/**
	 * スペースが含まれていればクウォートをして返す
	 * 
	 * @param s 対象文字列
	 * @return スペースを含む文字列の場合はクウォートし、それ以外は元の文字列
	 */
	public static String quoteForSpaces(String s) {
		// Only a plain space triggers quoting; quotes inside s are not escaped.
		return s.indexOf(' ') != -1 ? "\"" + s + "\"" : s;
	}
	
	/**
	 * 任意文字が最初に現れた場所より後の文字列を返す
	 * 
	 * @param s 対象文字列
	 * @param indexOfStr 分割文字列
	 * @return 文字群が最初に現れたINDEX以降部分文字列
	 */
	public static String substringIndexOf(String s, String indexOfStr) {
	    // The result keeps the match itself: ("key=value", "=") gives "=value"; no match gives "".
	    int beginIndex = s.indexOf(indexOfStr);
	    if (beginIndex == -1) { return ""; }
	    return s.substring(beginIndex);
	}
	
	/**
     * 任意文字が最初に現れた場所より後の文字列を返す
     * 
     * @param s 対象文字列
     * @param beginIndex 解析開始インデックス
     * @param indexOfStr 分割文字列
     * @return 文字群が最初に現れたINDEX以降部分文字列
     */
	public static String substringIndexOf(String s, int beginIndex, String indexOfStr) {
	    // The search starts after beginIndex, so a match at beginIndex is skipped: ("a.b.c", 1,
	    // ".") gives ".b"; with no later match the rest from beginIndex is returned.
	    int endIndex = s.indexOf(indexOfStr, beginIndex + 1);
	    if (endIndex == -1 || endIndex < beginIndex) { return s.substring(beginIndex); }
	    return s.substring(beginIndex, endIndex);
	}
	
}
