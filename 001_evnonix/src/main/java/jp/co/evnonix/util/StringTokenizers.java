/*
 * Splits a string at each delimiter character up front into a token list, keeping empty tokens, so
 * "a1,b2," with "," gives "a1", "b2" and "". The tokens are then handed out in order through one
 * iterator, with StringTokenizer-style aliases for the Enumeration methods.
 */
package jp.co.evnonix.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * Javaの標準ツールでは、"a1,b2,"というような文字列から
 * "a1","b2","" の3つのトークンが取得できない。
 * そこで、これをカバーして、トークンの連続スキップを防ぐクラスを提供する。
 * </pre>
 */
public class StringTokenizers implements Enumeration<String> {

	/** トークンリスト */
	private List<String> tokens_ = new ArrayList<String>();

	/** 内部イテレータ */
	private Iterator<String> it_ = null;

	/**
	 * コンストラクタ
	 * @param value 分割する文字列
	 * @param delimiters 区切り文字の集合
	 */
	public StringTokenizers(final String value, final String delimiters) {
		// Null or empty input leaves it_ null, so no tokens are reported; an empty string gives no
		// tokens, not one empty token.
		if (value == null) {
			return;
		}
		final int length = value.length();
		if (length == 0) {
			return;
		}
		if (delimiters == null || delimiters.length() == 0) {
			tokens_.add(value);
			it_ = tokens_.iterator();
			return;
		}
		int index = 0;
		for (int i = 0; i < length; i++) {
			final char c = value.charAt(i);
			if (delimiters.indexOf(c) != -1) {
				// Adjacent delimiters give an empty token; the tail after the last delimiter is
				// added below, even when it is empty.
				tokens_.add(value.substring(index, i));
				index = i + 1;
			}
		}
		tokens_.add(value.substring(index));
		it_ = tokens_.iterator();
	}

	public boolean hasMoreTokens() {
		return hasMoreElements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasMoreElements() {
		if (it_ == null) {
			tokens_ = null;
			return false;
		}
		return it_.hasNext();
	}

	public String nextToken() {
		return nextElement();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String nextElement() {
		if (it_ == null) {
			tokens_ = null;
			return null;
		}
		return it_.next();
	}

}
