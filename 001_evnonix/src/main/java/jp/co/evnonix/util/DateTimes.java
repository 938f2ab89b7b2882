/*
 * Date and time helpers built around a shared table of SimpleDateFormat instances keyed by
 * pattern. Formatting and parsing take an instance from the table, or build one for other
 * patterns, and lock on it for the call, since one instance can't be used by several threads at
 * once. A null date means the current time. Other helpers roll a single calendar field, map
 * weekday names to Calendar constants, fill a partial y/M/d string with the current year and
 * month, and build zero-padded date and time strings for today and the next day, week, month and
 * year.
 */
package jp.co.evnonix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateTimes {

	private DateTimes() {}

	// 日時フォーマット済みフォーマッター保持
	final static Map<String, SimpleDateFormat> FORMATTERS = new HashMap<String, SimpleDateFormat>();

	// 曜日対応
	final static Map<String, Integer> WEEK_NUMBER_DICT = new HashMap<String, Integer>();

	static {
		// よく使うフォーマッター達
		FORMATTERS.put("yyyy/MM/dd HH:mm:ss.SSS", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"));
		FORMATTERS.put("yyyy/MM/dd HH:mm:ss", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));
		FORMATTERS.put("yyyy/MM/dd", new SimpleDateFormat("yyyy/MM/dd"));
		FORMATTERS.put("HH:mm:ss.SSS", new SimpleDateFormat("HH:mm:ss.SSS"));
		FORMATTERS.put("HH:mm:ss", new SimpleDateFormat("HH:mm:ss"));
		FORMATTERS.put("yyyyMM", new SimpleDateFormat("yyyyMM"));
		FORMATTERS.put("yyyyMMddHHmmss", new SimpleDateFormat("yyyyMMddHHmmss"));
		// Calendar.SUNDAY 等
		WEEK_NUMBER_DICT.put("sun", Calendar.SUNDAY);
		WEEK_NUMBER_DICT.put("mon", Calendar.MONDAY);
		WEEK_NUMBER_DICT.put("tue", Calendar.TUESDAY);
		WEEK_NUMBER_DICT.put("wed", Calendar.WEDNESDAY);
		WEEK_NUMBER_DICT.put("thu", Calendar.THURSDAY);
		WEEK_NUMBER_DICT.put("fri", Calendar.FRIDAY);
		WEEK_NUMBER_DICT.put("sat", Calendar.SATURDAY);
		// The full names map to the same constants as the short forms, so sun and sunday both give
		// Calendar.SUNDAY (1).
		WEEK_NUMBER_DICT.put("sunday", Calendar.SUNDAY);
		WEEK_NUMBER_DICT.put("monday", Calendar.MONDAY);
		WEEK_NUMBER_DICT.put("tuesday", Calendar.TUESDAY);
		WEEK_NUMBER_DICT.put("wednesday", Calendar.WEDNESDAY);
		WEEK_NUMBER_DICT.put("thursday", Calendar.THURSDAY);
		WEEK_NUMBER_DICT.put("friday", Calendar.FRIDAY);
		WEEK_NUMBER_DICT.put("saturday", Calendar.SATURDAY);
	}

	/**
	 * roll
	 * @param date null の場合は null を返す
	 */
	public static Date roll(Date date, int calendarField, int amount) {
		if (date == null) {
			return null;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.roll changes only this field and wraps within its range without carrying into
		// larger fields, so rolling MONTH by +1 from December gives January of the same year.
		calendar.roll(calendarField, amount);
		return calendar.getTime();
	}

	/**
	 * 曜日文字列（Sunday、Monday など）を数字に変換
	 * @param name 曜日文字列
	 * @return 数字 例) sun --> 1 , -1だったら失敗だったのです.
	 */
	public static int parseWeekName(String name) {
		// Matching ignores case, so MON and Monday both resolve; any other name gives -1.
		name = name.toLowerCase();
		if (!WEEK_NUMBER_DICT.containsKey(name)) {
			return -1;
		}
		return WEEK_NUMBER_DICT.get(name).intValue();
	}

	public static String simpleFormatDateTime() {
		return simpleFormatDateTime(null);
	}

	public static String simpleFormatDateTime(final Date date) {
		return format("yyyy/MM/dd HH:mm:ss", date);
	}

	public static String simpleFormatDateTimeMillis(final Date date) {
		return format("yyyy/MM/dd HH:mm:ss.SSS", date);
	}

	public static String simpleFormatDate() {
		return simpleFormatDate(null);
	}

	public static String simpleFormatDate(final Date date) {
		return format("yyyy/MM/dd", date);
	}

	public static String simpleFormatTime() {
		return simpleFormatTime(null);
	}

	public static String simpleFormatTime(final Date date) {
		return format("HH:mm:ss", date);
	}

	public static String simpleFormatTimeMillis(final Date date) {
		return format("HH:mm:ss.SSS", date);
	}

	public static String simpleFormatDateTimePlain(Date date) {
		return format("yyyyMMddHHmmss", date);
	}

	/**
	 * @see SimpleDateFormat#parse(String) シンクロナイズ版
	 */
	public static Date parseSimpleFormatDateTime(String str) throws ParseException {
		final SimpleDateFormat formatter = FORMATTERS.get("yyyy/MM/dd HH:mm:ss");
		// The lock covers the parse, since a SimpleDateFormat keeps working state between calls.
		synchronized (formatter) {
			return formatter.parse(str);
		}
	}

	/**
	 * @see SimpleDateFormat#parse(String) シンクロナイズ版
	 */
	public static Date parseSimpleFormatDateTimeMillis(String str) throws ParseException {
		final SimpleDateFormat formatter = FORMATTERS.get("yyyy/MM/dd HH:mm:ss.SSS");
		synchronized (formatter) {
			return formatter.parse(str);
		}
	}

	/**
	 * yyyy/MM/dd 形式はこのメソッドでパースしてください。<br>
	 * 適当な形式指定でも yyyy/MM/dd に変換してくれる regularizeDate を使っています。
	 */
	public static Date parseSimpleFormatDate(String str) throws ParseException {
		final SimpleDateFormat formatter = FORMATTERS.get("yyyy/MM/dd");
		synchronized (formatter) {
			return formatter.parse(regularizeDate(str));
		}
	}

	/**
	 * @see SimpleDateFormat#parse(String) シンクロナイズ版
	 */
	public static Date parseSimpleFormatDateTimePlain(String str) throws ParseException {
		final SimpleDateFormat formatter = FORMATTERS.get("yyyyMMddHHmmss");
		synchronized (formatter) {
			return formatter.parse(str);
		}
	}

	public static String format(String format) {
		return format(format, null);
	}

	/**
	 * SimpleDateFormat.format() のシンクロナイズ版
	 */
	public static String format(String format, Date date) {
		// A pattern outside the table gets a new formatter on each call, and it is not added to
		// the table.
		SimpleDateFormat formatter = FORMATTERS.containsKey(format) ? FORMATTERS.get(format) :
			new SimpleDateFormat(format);
		synchronized (formatter) {
			// The formatter uses the default time zone and locale.
			return formatter.format(date != null ? date : new Date());
		}
	}

	/**
	 * 日付表記の正規化<br>
	 * 省略された年・月は現在の年・月で補います。<br>
	 * 例)<br>
	 * 1/1 --> (今年)/01/01<br>
	 */
	public static String regularizeDate(String str) {
		String year = "";
		String month = "";
		String day = "";
		final Calendar now = Calendar.getInstance();
		// Parts are taken from the right: the last slash splits off the day, the one before it the
		// month, and what remains is the year.
		int pos = str.lastIndexOf("/");
		if (pos != -1) {
			// yyy?/M?d? の形式
			day = pad(str.substring(pos + 1), 2);
			str = str.substring(0, pos);
			pos = str.lastIndexOf("/");
			if (pos != -1) {
				// yyy?/M? の形式
				month = pad(str.substring(pos + 1), 2);
				// A short year is padded with zeros, not completed to the current century: 24
				// becomes 0024.
				year = pad(str.substring(0, pos), 4);
			}
			else {
				// M? or ? の形式
				month = pad(str, 2);
				year = pad(now.get(Calendar.YEAR), 4);
			}
		}
		else {
			// 日のみの形式
			day = str;
			// Calendar.MONTH counts from 0, hence the +1; in this branch the day is kept unpadded.
			month = pad(now.get(Calendar.MONTH) + 1, 2);
			year = pad(now.get(Calendar.YEAR), 4);
		}
		return year + "/" + month + "/" + day;
	}

	/**
	 * プロパティセット生成.
	 * @return date, date.next, date.nextWeek, date.nextMonth, date.nextYear 及び time 系のプロパティ
	 */
	public static Map<String, String> createPresetProperties() {
		final Map<String, String> properties = new HashMap<String, String>();
		final Calendar datetime = Calendar.getInstance();

		// time
		setTimeProperties(properties, datetime);

		// date
		setDateProperties(properties, datetime, "date");
		// Each shift is undone right after its keys are written, so every offset is measured from
		// the current day.
		datetime.add(Calendar.DATE, 1);
		setDateProperties(properties, datetime, "date.next");
		datetime.add(Calendar.DATE, -1);

		datetime.add(Calendar.WEEK_OF_YEAR, 1); // 次週
		setDateProperties(properties, datetime, "date.nextWeek");
		datetime.add(Calendar.WEEK_OF_YEAR, -1);

		// A month shift clamps the day to the end of a shorter month, so the day is set back after
		// undoing it, e.g. day 31 stays day 31 for date.nextYear.
		final int day = datetime.get(Calendar.DATE);
		datetime.add(Calendar.MONTH, 1); // 次月
		setDateProperties(properties, datetime, "date.nextMonth");
		datetime.add(Calendar.MONTH, -1);
		datetime.set(Calendar.DATE, day);

		// This is the last shift, so it is not undone; a leap day turns into the 28th because the
		// shift clamps the day.
		datetime.add(Calendar.YEAR, 1); // 次年
		setDateProperties(properties, datetime, "date.nextYear");

		return properties;
	}

	// 時間系のプロパティセットをつくります。時、分、秒、ミリ秒のプロパティセットとします。
	private static void setTimeProperties(final Map<String, String> properties, final Calendar datetime) {
		// time is hour:minute:second on a 24-hour clock; time.millis has three digits, so 7 ms
		// gives 007.
		properties.put("time", (padZero(datetime.get(Calendar.HOUR_OF_DAY), 2)) + ":"
		        + (padZero(datetime.get(Calendar.MINUTE), 2)) + ":"
		        + (padZero(datetime.get(Calendar.SECOND), 2)));
		properties.put("time.hour", padZero(datetime.get(Calendar.HOUR_OF_DAY), 2));
		properties.put("time.min", padZero(datetime.get(Calendar.MINUTE), 2));
		properties.put("time.sec", padZero(datetime.get(Calendar.SECOND), 2));
		properties.put("time.millis", padZero(datetime.get(Calendar.MILLISECOND), 3));
	}

	private static void setDateProperties(final Map<String, String> properties, final Calendar datetime,
	        final String name) {
		// With name date.next this writes date.next, date.next.year, date.next.month,
		// date.next.day and the weekday keys below.
		properties.put(name, (padZero(datetime.get(Calendar.YEAR), 4) + "/" + padZero(
		        (datetime.get(Calendar.MONTH) + 1), 2) + "/" + padZero(datetime.get(Calendar.DATE), 2)));
		properties.put(name + ".year", padZero(datetime.get(Calendar.YEAR), 4));
		properties.put(name + ".month", padZero((datetime.get(Calendar.MONTH) + 1), 2));
		properties.put(name + ".day", padZero(datetime.get(Calendar.DATE), 2));
		// wday runs from 0 for Sunday to 6 for Saturday, one less than the Calendar constant; .jp
		// holds the Japanese one-character name, .en the three-letter name and .english the full
		// English name.
		switch(datetime.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			properties.put(name + ".wday", "0");
			properties.put(name + ".wday.jp", "日");
			properties.put(name + ".wday.en", "Sun");
			properties.put(name + ".wday.english", "Sunday");
			break;
		case Calendar.MONDAY:
			properties.put(name + ".wday", "1");
			properties.put(name + ".wday.jp", "月");
			properties.put(name + ".wday.en", "Mon");
			properties.put(name + ".wday.english", "Monday");
			break;
		case Calendar.TUESDAY:
			properties.put(name + ".wday", "2");
			properties.put(name + ".wday.jp", "火");
			properties.put(name + ".wday.en", "Tue");
			properties.put(name + ".wday.english", "Tuesday");
			break;
		case Calendar.WEDNESDAY:
			properties.put(name + ".wday", "3");
			properties.put(name + ".wday.jp", "水");
			properties.put(name + ".wday.en", "Wed");
			properties.put(name + ".wday.english", "Wednesday");
			break;
		case Calendar.THURSDAY:
			properties.put(name + ".wday", "4");
			properties.put(name + ".wday.jp", "木");
			properties.put(name + ".wday.en", "Thu");
			properties.put(name + ".wday.english", "Thursday");
			break;
		case Calendar.FRIDAY:
			properties.put(name + ".wday", "5");
			properties.put(name + ".wday.jp", "金");
			properties.put(name + ".wday.en", "Fri");
			properties.put(name + ".wday.english", "Friday");
			break;
		case Calendar.SATURDAY:
			properties.put(name + ".wday", "6");
			properties.put(name + ".wday.jp", "土");
			properties.put(name + ".wday.en", "Sat");
			properties.put(name + ".wday.english", "Saturday");
			break;
		}
	}

	// 指定の長さで左ゼロパディングする関数
	private static String pad(int n, int len) {
		return pad(String.valueOf(n), len);
	}

	private static String pad(String s, int len) {
		// Never truncates: pad("12345", 4) returns the string unchanged.
		while(s.length() < len) {
			s = "0" + s;
		}
		return s;
	}

	private static String padZero(int value, int length) {
		// Builds a format such as %1$02d, so padZero(7, 2) gives 07; wider values keep all their
		// digits.
		return String.format("%1$0" + length + "d", value);
	}

}
