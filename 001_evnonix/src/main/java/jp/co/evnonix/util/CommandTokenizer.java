/*
 * Splits a command line into space-separated arguments, keeping double-quoted stretches together
 * with the quote characters included in the token. hasMoreTokens does the scanning and stores the
 * token that nextToken returns, so the two must be called in that order.
 */
package jp.co.evnonix.util;

import java.util.Enumeration;

/**
 * コマンド分解用<br>
 * 引数毎・オプション毎に分解する（Enumeration インタフェースの仕様に合わせています）
 */
public final class CommandTokenizer implements Enumeration<String> {

	// コマンド文字列
	private String cmd_ = null;

	// カーソル本体
	private int pos_ = 0;

	// セパレータ文字
	private final char SEP = ' ';

	// 制御文字(")
	private final char CTL = '"';

	// コンストラクタ
	public CommandTokenizer(String cmd) {
		cmd_ = cmd;
	}

	@Override
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	@Override
	public String nextElement() {
		return nextToken();
	}

	private String token_ = null;

	private StringBuilder buf_ = new StringBuilder();

	public boolean hasMoreTokens() {
		//
		// 1.SEP で区切られていること
		// 2.trim 済みであること（SEPが続かないようにすること）
		//

		if (cmd_ == null || pos_ == -1) {
			return false;
		}

		char c1;
		boolean ptm = false;

		loop: for (;;) {
			try {
				c1 = cmd_.charAt(pos_++);
			}
			catch (IndexOutOfBoundsException e) {
				// Running off the end sets -1, so later calls return false; ls -l yields ls, then
				// -l, then false.
				pos_ = -1;
				break loop;
			}

			if (c1 == CTL) {
				if (ptm) {
					// 引用符の終了（直後が SEP でなければ引用を続ける）
					ptm = false;
					// A closing quote followed by anything but a space reopens quoting, so "a"b c"
					// stays one token.
					try {
						char c2 = cmd_.charAt(pos_);
						if (c2 != SEP) {
							ptm = true;
						}
					}
					catch (IndexOutOfBoundsException e) {
						// 文字列の末尾
					}
				}
				else {
					// 引用符の開始
					ptm = true;
				}
			}
			else if (c1 == SEP && !ptm) {
				// Two spaces in a row give an empty token while this still returns true.
				if (buf_.length() == 0) {
					token_ = "";
					return true;
				}
				break loop;
			}

			buf_.append(c1);
		}

		token_ = new String(buf_).trim();
		buf_ = new StringBuilder();
		return token_.length() > 0;
	}

	public String nextToken() {
		return token_;
	}

	public int countTokens() {
		// Counts by scanning ahead, then puts the cursor back.
		int pos = pos_;
		int count = 0;
		while (hasMoreElements()) {
			count++;
		}
		pos_ = pos;
		return count;
	}

}
