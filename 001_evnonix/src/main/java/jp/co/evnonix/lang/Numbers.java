package jp.co.evnonix.lang;

public class Numbers {
	private Numbers() {}
	
	/**
	 * isN(is Number)の略
	 * 
	 * float値変換ができるか否かを返す
	 * 
	 * @param s 判定対象の文字列
	 * @return float値変換ができる文字列の場合はtrue
	 */
	public static boolean isN(String s) {
		// Anything Float.parseFloat accepts counts, such as "1e3", "NaN" or " 2 "; null gives
		// false.
		try {
			Float.parseFloat(s);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
