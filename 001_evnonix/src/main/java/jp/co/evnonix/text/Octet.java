package jp.co.evnonix.text;

/**
 * オクテット変換クラス。<br>
 */

public class Octet {

	private Octet() {
	}

	public static String encode( String value){
		final StringBuilder sb = new StringBuilder();
		if(value == null || value.equals("")){
			return sb.toString();
		}
		for(int i = 0; i<value.length(); i++){
			Character c = value.charAt(i);
			// The octal digits are read back as a decimal int only to zero-pad them to three, e.g.
			// 'A' (65) gives octal 101 and then "\101".
			sb.append("\\"+String.format("%1$03d", Integer.valueOf(Integer.toOctalString(c))));
		}
		return sb.toString();
	}

	public static String decode(String value){
		final StringBuilder sb = new StringBuilder();
		if(value == null || !value.contains("\\")){
			return sb.toString();
		}
		// The piece before the first backslash is empty or not a code and is dropped below.
		String array[] = value.split("\\\\");
		if(array == null || array.length == 0){
			return sb.toString();
		}
		for(String octet : array){
			if(octet.length() >= 3){
				// The leading "0" makes Integer.decode read the digits as octal; characters above
				// \777 have more than three digits, and shorter pieces are skipped.
				sb.append(Character.toString((char)Integer.decode("0"+octet).intValue()));
			}
		}
		return sb.toString();
	}
}
