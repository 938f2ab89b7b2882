package jp.co.evnonix.text;

public class Ascii {

	/**
	 * アスキーコード値取得
	 * @param c アスキーコード変換対象文字(1文字)
	 * @return アスキーコード値
	 */
	public static String toHexString(final Character c) {
		String value = Integer.toHexString(c);
		// Pads a single hex digit to two, e.g. char 10 gives "a" and then "0x0a".
		if(value.length() == 1){
			value = "0"+value;	// 2桁にするために、左ゼロ埋め
		}
		return "0x" + value;
	}
	/**
	 * アスキーコード値取得
	 * @param s アスキーコード変換文字(1文字想定)
	 * @return アスキーコード値
	 */
	public static String toHexString(final String s) {
		return toHexString(s.charAt(0));
	}
}
