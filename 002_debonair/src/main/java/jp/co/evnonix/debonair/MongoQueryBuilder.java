/*
 * Turns a map of filters (field key to match case to value text) into one MongoDB query through
 * the driver's QueryBuilder. The constructor evaluates keys that appear in the priority list
 * first, in that list's order, then the remaining keys in sorted order. For each match case, eval
 * adds one condition on doc plus the escaped key. Values may list alternatives as a|b|c, and
 * BEFORE/AFTER values may carry a "format:" prefix. Typed comparisons rely on MongoUtil's key rule
 * (isNotCast) and string casting (castObject). get returns the accumulated query.
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBObject;
import com.mongodb.QueryBuilder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import jp.co.evnonix.util.DateTimes;

/**
 * クエリ組み立て用のビルダー.<br>
 *
 */
public class MongoQueryBuilder {

	/** ビルダー */
	private QueryBuilder builder_ = null;

	/**
	 * コンストラクタ.<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param filters フィルター
	 * @param priority フィルター優先順位
	 */
	public MongoQueryBuilder(String doc,
			Map<String, Map<MatchCase, String>> filters,
			List<String> priority) {
		builder_ = QueryBuilder.start();
		if (priority == null) {
			// With no priority list, keys are evaluated in whatever order the filters map
			// iterates.
			for (String key : filters.keySet()) {
				eval(doc, key, filters);
			}
		}else {
			// Copying the keys into a TreeSet leaves the caller's map untouched and sorts the
			// leftovers. For example, keys {b, a, c} with priority [c, x] evaluate c, then a and
			// b, and x is skipped because it has no filter.
			Set<String> keys = new TreeSet<String>(filters.keySet());
			// 優先順位のフィルターから実行
			for (String key : priority) {
				if(!keys.contains(key)) {
					continue;
				}
				eval(doc, key, filters);
				keys.remove(key);
			}
			
			// 優先順位に指定されなかったフィルター
			for (String key : keys) {
				eval(doc, key, filters);
			}
		}
	}

	private void eval(String doc, String key, Map<String, Map<MatchCase, String>> filters) {
		// 評価対象ケース
		Map<MatchCase, String> matchCases = filters.get(key);
		// ケースにより評価
		for (MatchCase matchCase : matchCases.keySet()) {
			// 実評価値
			String format = "";
			String value = matchCases.get(matchCase);
			if (matchCase == MatchCase.BEFORE || matchCase == MatchCase.AFTER) {
				// The split happens at the first colon only. So "datetime:HH:mm:ss…" gives the
				// format "datetime" and keeps the later colons in the value. Without a colon the
				// format stays "" and before/after go straight to the integer comparison.
				int pos = value.indexOf(":");
				if (pos != -1) {
					format = value.substring(0, pos);
					value = value.substring(pos + 1);
				}
			}
			// key is reassigned on each pass. Re-encoding is harmless because the full-width
			// replacements are not themselves characters that get escaped.
			key = MongoUtil.encodeKey(key);
			// 評価
			switch (matchCase) {
			case MATCH:
				this.match(doc, key, value);
				break;
			case PREFIX_MATCH:
				this.prefix_match(doc, key, value);
				break;
			case SUFFIX_MATCH:
				this.suffix_match(doc, key, value);
				break;
			case PARTIAL_MATCH:
				// A leading ^ on a partial-match value turns it into a prefix match on the rest.
				// For example, "^ab" behaves like PREFIX_MATCH "ab".
				if (value.startsWith("^")) {
					this.prefix_match(doc, key, value.substring(1));
				} else {
					this.partial_match(doc, key, value);
				}
				break;
			case NOT_MATCH:
				this.not_match(doc, key, value);
				break;
			case NOT_PREFIX_MATCH:
				this.not_prefix_match(doc, key, value);
				break;
			case NOT_SUFFIX_MATCH:
				this.not_suffix_match(doc, key, value);
				break;
			case NOT_PARTIAL_MATCH:
				this.not_partial_match(doc, key, value);
				break;
			case BEFORE:
				this.before(doc, key, value, format);
				break;
			case AFTER:
				this.after(doc, key, value, format);
				break;
			case EXISTS:
				this.exists(doc, key);
				break;
			case NOT_EXISTS:
				this.not_exists(doc, key);
				break;
			}
		}
	}

	/**
	 * クエリーを返す.<br>
	 *
	 * @return クエリ
	 */
	public BasicDBObject get() {
		return (BasicDBObject) builder_.get();
	}

	/**
	 * オブジェクト型にキャスト.<br>
	 * キーによってキャストの有無が決まるので、同じ値を指定してもキーによって結果がかわる
	 *
	 * key: id に対して0を指定しても文字列"0"扱い
	 * key: hoge に対して文字列 "0"を指定しても数値0扱い
	 *
	 * @param key キー
	 * @param values 値
	 * @return キャスト後の値
	 */
	private Object[] cast(String key, String[] values) {
		List<Object> o = new ArrayList<>();
		// Follows the same key rule as match: for ID-like keys only the literal "null" becomes
		// null and the rest stay strings. Other keys go through castObject.
		if (MongoUtil.isNotCast(key)) {
			for (String value : values) {
				if (value.length() == 4 && value.equals("null")) {
					o.add(null);
				} else {
					o.add(value);
				}
			}
		} else {
			for (String value : values) {
				o.add(MongoUtil.castObject(value));
			}
		}
		return o.toArray(new Object[0]);
	}

	/**
	 * 正規表現パターンを取得.<br>
	 *
	 * @param value 値（a|b|cのような形式）
	 * @return 正規表現パターン
	 */
	private String getRegExPattern(String value) {
		// Each alternative is passed through Pattern.quote, so regex characters match literally.
		// For example, "a.b|c" becomes "(\Qa.b\E|\Qc\E)". String.split drops trailing empty
		// pieces, so "a|" yields only "a".
		String[] values = value.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append(Pattern.quote(values[i]));
		}
		return "(" + sb.toString() + ")";
	}

	/**
	 * 出力形式でのMATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void match(String doc, String key, String value) {
		// doc is prepended exactly as given, with no separator added between it and the key.
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			if (MongoUtil.isNotCast(key)) {
				if (value.length() == 4 && value.equals("null")) {
					builder.is(null);
				} else {
					builder.is(value);
				}
			} else {
				builder.is(MongoUtil.castObject(value));
			}
		} else {
			// With alternatives the condition becomes an $in list. For key "hoge", "1|x" gives
			// [Integer 1, "x"], because castObject("1") passes the number pattern and castInteger
			// returns 1.
			builder.in(cast(key, value.split("\\|")));
		}
	}

	/**
	 * 出力形式でのPREFIX_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void prefix_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// The single value is quoted and anchored. For example, "ab" gives ^\Qab\E, which
			// matches "abc" but not "cab".
			builder.regex(Pattern.compile("^" + Pattern.quote(value)));
		} else {
			builder.regex(Pattern.compile("^" + getRegExPattern(value)));
		}
	}

	/**
	 * 出力形式でのSUFFIX_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void suffix_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// The $ anchor means the stored string must end with the value or with one of the
			// alternatives.
			builder.regex(Pattern.compile(Pattern.quote(value) + "$"));
		} else {
			builder.regex(Pattern.compile(getRegExPattern(value) + "$"));
		}
	}

	/**
	 * 出力形式でのPARTIAL_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void partial_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// The .* on both sides lets the quoted text appear anywhere in the field.
			builder.regex(Pattern.compile(".*" + Pattern.quote(value) + ".*"));
		} else {
			builder.regex(Pattern.compile(".*" + getRegExPattern(value) + ".*"));
		}
	}

	/**
	 * 出力形式でのNOT_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void not_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			if (MongoUtil.isNotCast(key)) {
				// Unlike match there is no length test, but the effect is the same: the exact text
				// "null" means not equal to null.
				builder.notEquals(value.equals("null") ? null : value);
			} else {
				builder.notEquals(MongoUtil.castObject(value));
			}
		} else {
			// Alternatives become a $nin list, cast by the same key rule as match.
			builder.notIn(cast(key, value.split("\\|")));
		}
	}

	/**
	 * 出力形式でのNOT_PREFIX_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void not_prefix_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// The negative lookahead at ^ rejects any string that starts with the value (or an
			// alternative) and accepts everything else, including the empty string.
			builder.regex(Pattern.compile("^(?!" + Pattern.quote(value) + ").*$"));
		} else {
			builder.regex(Pattern.compile("^(?!" + getRegExPattern(value) + ").*$"));
		}
	}

	/**
	 * 出力形式でのNOT_SUFFIX_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void not_suffix_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// At every position the lookahead checks that the value does not run to the end of the
			// string. For "ab", "cab" fails at position 1, while "abc" passes.
			builder.regex(Pattern.compile("^((?!" +  Pattern.quote(value) + "$).)*$"));
		} else {
			builder.regex(Pattern.compile("^((?!" +  getRegExPattern(value) + "$).)*$"));
		}
	}

	/**
	 * 出力形式でのNOT_PARTIAL_MATCH(a|b|c対応).<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値（a|b|cのような形式）
	 */
	private void not_partial_match(String doc, String key, String value) {
		QueryBuilder builder = builder_.and(doc + key);
		if (!value.contains("|")) {
			// Needs at least one character (.+), so an empty string does not match even though it
			// lacks the value.
			builder.regex(Pattern.compile("^(?!.*" + Pattern.quote(value) + ").+$"));
		} else {
			builder.regex(Pattern.compile("^(?!.*" +getRegExPattern(value) + ").+$"));
		}
	}

	/** 正規表現：日付 */
	private static final Pattern PATTERN_DATE = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");
	/** 正規表現：日時ミリ秒 */
	private static final Pattern PATTERN_DATETIMEMILLIS = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}\\.\\d{3}");
	/** 正規表現：日時 */
	private static final Pattern PATTERN_DATETIME = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}");

	/**
	 * 出力形式でのBEFORE.<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値
	 * @param format フォーマット
	 */
	private void before(String doc, String key, String value, String format) {
		// Tries the formats in turn: "date" with a 10-char yyyy/MM/dd value, then "datetime" with
		// 23 chars (with milliseconds), then "datetime" with 19 chars. Each successful parse adds
		// $lte and returns. Anything else falls to Integer, so "100" with no format becomes $lte
		// 100.
		int length = value.length();
		if (format.equals("date") && length == 10 && PATTERN_DATE.matcher(value).matches()) {
			try {
				builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDate(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		if (format.equals("datetime") && length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {
			try {
				builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDateTimeMillis(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		if (format.equals("datetime") && length == 19 && PATTERN_DATETIME.matcher(value).matches()) {
			try {
				builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDateTime(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		try {
			// Only int values are accepted here. A decimal, an out-of-range number or free text
			// adds no condition for this key.
			builder_.and(doc + key).lessThanEquals(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			// 格納値が不正
		}
	}

	/**
	 * 出力形式でのAFTER.<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 * @param value 値
	 * @param format フォーマット
	 */
	private void after(String doc, String key, String value, String format) {
		// Works like before, with $gte in place of $lte, and uses the same order of format
		// attempts and the same integer fallback.
		int length = value.length();
		if (format.equals("date") && length == 10 && PATTERN_DATE.matcher(value).matches()) {
			try {
				builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDate(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		if (format.equals("datetime") && length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {
			try {
				builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDateTimeMillis(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		if (format.equals("datetime") && length == 19 && PATTERN_DATETIME.matcher(value).matches()) {
			try {
				builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDateTime(value));
				return;
			} catch (ParseException e) {
				// 失敗したら数値へ
			}
		}
		try {
			builder_.and(doc + key).greaterThanEquals(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			// 格納値が不正
		}
	}

	/**
	 * 出力形式でのEXISTS.<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 */
	private void exists(String doc, String key) {
		// Matches documents where the field is present, whatever its value, including null.
		builder_.and(doc + key).exists(true);
	}

	/**
	 * 出力形式での NOT_EXISTS.<br>
	 *
	 * @param doc ドキュメントのデータ階層(data)
	 * @param key キー
	 */
	private void not_exists(String doc, String key) {
		builder_.and(doc + key).exists(false);
	}
}
