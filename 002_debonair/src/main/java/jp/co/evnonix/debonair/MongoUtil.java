/*
 * Converts between Entry objects (leaf trees) and BasicDBObject documents shaped as {id, data,
 * _id}, where data holds metadata and property. Keys are escaped on the way in and unescaped on
 * the way out, because MongoDB field names treat $ and . specially. On writing, string leaves are
 * cast to typed values unless the key is ID-like (isNotCast). castObject picks the type from the
 * string's shape, and castDecimal, castInteger and castNumber settle the numeric forms.
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jp.co.evnonix.leaf.ArrayLeaf;
import jp.co.evnonix.leaf.BooleanLeaf;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.leaf.LeafType;
import jp.co.evnonix.leaf.NullLeaf;
import jp.co.evnonix.leaf.NumberLeaf;
import jp.co.evnonix.leaf.StringLeaf;
import jp.co.evnonix.util.DateTimes;

import org.bson.types.ObjectId;

/**
 * MongoDB関係ユーティリティ.<br>
 *
 */
public class MongoUtil {
	/**
	 * キーのエスケープ対象文字列.
	 */
	private static final String ENCODE_KEYS = "$.";
	/**
	 * キーのエスケープ後文字列.
	 * （↑を全角文字にした）
	 * ＄
	 * ．
	 */
	private static final String[] ENCODED_KEYS = {"＄", "．"};

	/** アンエスケープ対象文字列 */
	private static final String DECODE_KEYS = ENCODED_KEYS[0] + ENCODED_KEYS[1];

	/** アンエスケープ後文字列 */
	private static final String [] DECODED_KEYS = {"$", "."};

	/**
	 * キーの値を安全な文字列に変換する.<br>
	 * 「$」「.」を全角文字に置き換える。
	 *
	 * @param key キー
	 * @return エンコード後のキー
	 */
	public static String encodeKey(String key) {
		int length = key.length();
		// Each escaped character stays one char long, so the length*2 capacity always suffices.
		// For example, "a.b" becomes "a．b".
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			char c = key.charAt(i);
			int index = ENCODE_KEYS.indexOf(c);
			if (index == -1) {
				sb.append(c);
			} else {
				sb.append(ENCODED_KEYS[index]);
			}
		}
		return sb.toString();
	}

	/**
	 * キーの値を元の値に戻す.<br>
	 *
	 * @param key キー
	 * @return デコード後のキー
	 */
	public static String decodeKey(String key) {
		// The reverse of encodeKey. For example, "a．b" becomes "a.b" again. A key that already
		// contained these full-width characters is changed as well.
		int length = key.length();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = key.charAt(i);
			int index = DECODE_KEYS.indexOf(c);
			if (index == -1) {
				sb.append(c);
			} else {
				sb.append(DECODED_KEYS[index]);
			}
		}
		return sb.toString();
	}

	/**
	 * 期限情報の取得.<br>
	 *
	 * @param o オブジェクト
	 * @return 期限情報(無い場合は-1)
	 */
	public static long getExpiration(BasicDBObject o) {
		// Expects data and data.metadata to be present. getLong returns -1 when the metadata has
		// no expiration field.
		BasicDBObject data = (BasicDBObject) o.get("data");
		BasicDBObject metadata = (BasicDBObject) data.get("metadata");
		return metadata.getLong("expiration", -1L);
	}

	/**
	 * 取得情報のエントリの構築.<br>
	 *
	 * @param o DBObject
	 * @return エントリ
	 */
	public static Entry toEntry(BasicDBObject o) {
		Entry entry = new Entry();

		// id
		entry.id = o.getString("id");

		// データが無い場合はidのみ
		BasicDBObject data = (BasicDBObject) o.get("data");
		// A document without data yields an Entry that carries only its id.
		if (data == null) {
			return entry;
		}

		// metadataの復元
		BasicDBObject metadata = (BasicDBObject) data.get("metadata");
		// Once data exists, its metadata and property are both read with no null check, so both
		// must be present.
		for (java.util.Map.Entry<String, Object> metadataEntry : metadata.entrySet()) {
			entry(decodeKey(metadataEntry.getKey()), entry.metadata, metadataEntry.getValue());
		}

		// propertyの復元
		BasicDBObject property = (BasicDBObject) data.get("property");
		for (java.util.Map.Entry<String, Object> propertyEntry : property.entrySet()) {
			entry(decodeKey(propertyEntry.getKey()), entry.properties, propertyEntry.getValue());
		}
		entry.setObjectId(o.getObjectId("_id"));
		// A metadata field named "_id" is dropped, so the document's _id lives only in the entry's
		// ObjectId.
		entry.metadata.remove("_id"); // データにID情報が付着しているためここで除去
		return entry;
	}

	/**
	 * Adds one BSON value to leaf recursively. A null key appends it as an array item, and a
	 * non-null key stores it under that key. The List test comes before the DBObject test, so a
	 * BasicDBList becomes an ArrayLeaf. A Date is stored as formatted text. Values of any type not
	 * handled below, such as an ObjectId, add nothing.
	 */
	private static void entry(String key, Leaf leaf, Object o) {
		if (o == null) {
			Leaf value = new NullLeaf();
			if (key == null) {
				leaf.add(value);
			} else {
				leaf.put(key, value);
			}
			return ;
		}
		if (o instanceof List) {
			// An array is read item by item into a list leaf.
			Leaf list = new ArrayLeaf();
			for (Object item : (List<?>) o) {
				entry(null, list, item);
			}
			if (key == null) {
				leaf.add(list);
			} else {
				leaf.put(key, list);
			}
			return ;
		}
		if (o instanceof DBObject) {
			Leaf object = new HashLeaf();
			// Any DBObject that is not a List is cast to BasicDBObject here, so other DBObject
			// implementations would fail.
			BasicDBObject hash = (BasicDBObject) o;
			for(Map.Entry<String, Object> entry : hash.entrySet()) {
				entry(MongoUtil.decodeKey(entry.getKey()), object, entry.getValue());
			}
			if (key == null) {
				leaf.add(object);
			} else {
				leaf.put(key, object);
			}
		}
		if (o instanceof String) {
			Leaf value = new StringLeaf(o.toString());
			if (key == null) {
				leaf.add(value);
			}else {
				leaf.put(key, value);
			}
			return ;
		}
		if (o instanceof Number) {
			Leaf value = new NumberLeaf((Number)o);
			if (key == null) {
				leaf.add(value);
			}else {
				leaf.put(key, value);
			}
			return ;
		}
		if (o instanceof Boolean) {
			Leaf value = new BooleanLeaf((Boolean)o);
			if (key == null) {
				leaf.add(value);
			}else {
				leaf.put(key, value);
			}
			return ;
		}
		if (o instanceof Date) {
			String value = DateTimes.simpleFormatDateTimeMillis((Date)o);
			if (key == null) {
				leaf.add(value);
			}else {
				leaf.put(key, value);
			}
			return ;
		}
	}

	/**
	 * 格納用オブジェクトの生成.<br>
	 *
	 * @param entry エントリ
	 * @param id オブジェクトID
	 * @return DBObject
	 */
	public static BasicDBObject toObject(Entry entry, ObjectId id) {
		// A non-null id argument takes the place of the entry's own ObjectId.
		BasicDBObject o = new BasicDBObject();
		o.put("id", entry.id);
		entry.metadata.remove("_id"); // データの方は取り除いたが保険
		object("data", o, entry.data);
		if (id == null) {
			o.put("_id", entry.getObjectId());
		}else {
			o.put("_id", id);
		}
		return o;
	}

	/**
	 * BSON用データ変換.<br>
	 *
	 * @param key キー
	 * @param o オブジェクト
	 * @param leaf リーフ
	 */
	private static void object(String key, BasicDBObject o, Leaf leaf) {
		// Writes leaf under key in o, recursively. Hash keys are sorted (TreeMap) and escaped.
		// Array items are each converted under the array's own key, so the cast rule for that key
		// still applies to them. A null leaf writes nothing.
		if (leaf == null) {
			return ;
		}
		LeafType type = leaf.getType();
		if (type == LeafType.HASH) {
			BasicDBObject object = new BasicDBObject();
			Map<String, Leaf> entries = new TreeMap<>(leaf.asHash());
			for (Map.Entry<String, Leaf> entry : entries.entrySet()) {
				object(encodeKey(entry.getKey()), object, entry.getValue());
			}
			o.put(key, object);
			return ;
		}
		if (type == LeafType.ARRAY) {
			// Each item is converted under the list's key, so the same cast rule applies to it.
			BasicDBList list = new BasicDBList();
			for (Leaf item : leaf.asArray()) {
				BasicDBObject holder = new BasicDBObject();
				object(key, holder, item);
				list.add(holder.get(key));
			}
			o.put(key, list);
			return ;
		}
		if (type == LeafType.STRING) {
			// The test uses the escaped key. A nested "order.id" becomes "order．id", which ends
			// with "．id", so it stays a string. A key "count" would run "12" through castObject
			// and store Integer 12.
			if (MongoUtil.isNotCast(key)) {
				o.put(key, leaf.asString());
			} else {
				o.put(key, MongoUtil.castObject(leaf.asString()));
			}
			return ;
		}
		if (type == LeafType.NUMBER) {
			// Numbers pass through asDouble and castNumber, so a whole value such as 5.0 is stored
			// as Integer 5.
			o.put(key, MongoUtil.castNumber(leaf.asDouble()));
			return ;
		}
		if (type == LeafType.BOOLEAN) {
			o.put(key, leaf.asBool());
			return ;
		}
		if (type == LeafType.NULL) {
			o.put(key, null);
			return ;
		}
	}

	/** 正規表現：日時ミリ秒 */
	private static final Pattern PATTERN_DATETIMEMILLIS = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}\\.\\d{3}");
	/** 正規表現：日時 */
	private static final Pattern PATTERN_DATETIME = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}");
	/** 正規表現：日付 */
	private static final Pattern PATTERN_DATE = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");
	/** 正規表現：数値 */
	private static final Pattern PATTERN_NUMBER = Pattern.compile("^(\\\\|\\$)?(0|-?[1-9]\\d*|-?(0|[1-9]\\d*)\\.\\d+)$");

	/**
	 * オブジェクト型への変換.<br>
	 * 指定文字列より文字列、数値、日付型などのオブジェクトを生成.<br>
	 *
	 * @param value 抽出対象文字列
	 * @return 変換後のオブジェクト
	 */
	protected static Object castObject(String value) {
		// 空または長すぎる場合は文字列のまま
		int length = value.length();
		// 23 is the length of the longest form recognised (yyyy/MM/dd HH:mm:ss.SSS), so anything
		// longer or empty is kept as text.
		if (length == 0 || length > 23) {
			return value;
		}
		// 長さが4でnullならNULL
		if (length == 4 && value.equals("null")) {
			return null;
		}
		// 長さが4か5でtrueかfalseならbool
		if ((length == 4 && value.equals("true")) || (length == 5 && value.equals("false"))) {
			return Boolean.valueOf(value);
		}
		// 日時ミリ秒？
		if (length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {
			try {
				return DateTimes.parseSimpleFormatDateTimeMillis(value);
			} catch (Exception e) {
				return value;
			}
		}
		// 日時？
		if (length == 19 && PATTERN_DATETIME.matcher(value).matches()) {
			try {
				return DateTimes.parseSimpleFormatDateTime(value);
			} catch (Exception e) {
				return value;
			}
		}
		// 日付？
		if (length == 10 && PATTERN_DATE.matcher(value).matches()) {
			try {
				return DateTimes.parseSimpleFormatDate(value);
			} catch (Exception e) {
				return value;
			}
		}

		// 数値か？
		if (length <= 16 && PATTERN_NUMBER.matcher(value).matches()) {
			// マイナスが付いているか
			boolean hasMinus = value.contains("-");
			// マイナスなしは15文字以下、マイナス付きは16文字以下の場合のみ数値化しそれ以外は文字列扱い
			if ((!hasMinus && length > 15) || (hasMinus && length > 16)) {
				// The digit limits keep values short enough for castInteger's range.
				// "1234567890123456" (16 digits) stays a string, while "-123456789012345" (16
				// chars with the minus sign) is converted.
				return value;
			}

			// 小数点(.)が含まれている場合は小数点キャスト、それ以外は整数キャスト
			if (value.contains(".")) {
				// For example, "12.0" goes through castDecimal and becomes Integer 12, while
				// "12.5" is returned as the string "12.5".
				return castDecimal(value);
			} else {
				// int or long
				return castInteger(value);
			}
		}
		return value;
	}

	/**
	 * 小数点キャスト.
	 *
	 * <pre>
	 * 小数点以下が0の場合に限り整数とし、それ以外は文字列のまま返す。
	 * </pre>
	 *
	 * @param value 値
	 * @return 変換結果
	 */
	protected static Object castDecimal(String value) {
		// Only one dot with "0" after it is converted. "12.00" does not equal "0" after the split,
		// so it stays text.
		String[] values = value.split("\\.");
		if (values.length != 2) {
			return value;
		}
		// 小数点以下が 0 の場合のみ数値化させる
		if (!values[1].equals("0")) {
			return value;
		}
		return MongoUtil.castInteger(values[0]);
	}

	/**
	 * 整数キャスト.<br>
	 *
	 * @param value 値
	 * @return 変換結果
	 */
	protected static Object castInteger(String value) {
		// Tries int first and falls back to long. "3000000000" overflows int and becomes Long
		// 3000000000. A value of 999999999999999 or more in magnitude is kept as text, and so is
		// anything neither type can parse.
		try {
			// intにトライ
			return Integer.valueOf(value);
		} catch (Exception e) {
			try {
				// longにトライ
				Long number = Long.valueOf(value);
				if (number >= 999999999999999L || number <= -999999999999999L) {
					// 範囲外は文字列扱いとする
					return value;
				}
				return number;
			} catch (Exception e2) {
				return value;
			}
		}
	}

	/**
	 * 数値キャスト.<br>
	 *
	 * 整数値ならIntegerまたはLong、それ以外はDoubleに変換する。
	 *
	 * @param value 値
	 * @return 変換結果
	 */
	protected static Object castNumber(Double value) {
		// 小数点があるか
		if (value % 1 == 0) {
			// 整数
			int number = value.intValue();
			// Double-to-int conversion clamps out-of-range values to Integer.MAX_VALUE or
			// MIN_VALUE, so hitting either one sends the value through longValue. For example,
			// 3.0E9 becomes Long 3000000000. An exact MAX_VALUE also becomes a Long.
			if (number == Integer.MAX_VALUE || number == Integer.MIN_VALUE) {
				// Int型の上限・下限に達しているのでLong型へ切り替え
				return value.longValue();
			} else {
				// 32Bit
				return number;
			}
		}
		// A value with a fractional part is kept as a Double, for example 2.5.
		return value.doubleValue();
	}

	/**
	 * 「キャストしない」値のキーの存在確認.<br>
	 *
	 * <pre>
	 * このメソッドでの「trueが返却されるもの=キャスト処理を" 行わない"」キーの値
	 *
	 * - キー id は文字列
	 * - 「．id」「#{0x2e}id」で終わるキーは文字列
	 * - 「Id」で終わるキー(customerIdやorderIdなど)は文字列
	 * </pre>
	 *
	 * @param key キー
	 * @return trueが返却されるもの=キャスト処理を行わないキーの値
	 */
	protected static boolean isNotCast(String key) {
		// "id", "customerId" and "order．id" are kept as strings. "uid" and "ID" match none of the
		// tests, so their values are cast.
		return (key.equals("id") || key.endsWith(ENCODED_KEYS[1] + "id") || key.endsWith("#{0x2e}id") || key.endsWith("Id")); // IDサフィックスに対応
	}
}
