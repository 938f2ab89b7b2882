/*
 * Builds a MongoDB query document from per-field filters, where each field maps match cases to raw
 * text values. The constructor starts one QueryBuilder and calls eval for each field. eval splits
 * an optional format prefix off date bounds, encodes the key and sends each case to a helper. Each
 * helper appends an and-clause on the path doc plus key. get() returns the finished object. In
 * most cases a '|' in a value separates alternatives.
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
 * Debonair Object Relational Mapping<br>
 * <br>
 * QueryBuilder<br>
 * <br>
 */
public class SimpleMongoQueryBuilder {

    /**
     * Every clause is added to this builder, so clauses from all fields and cases are combined
     * with AND.
     */
    private QueryBuilder builder_ = null;

    /**
     * doc is put verbatim in front of each encoded key to form the field path. Without a priority
     * list, fields are evaluated in the filter map's own iteration order.
     */
    public SimpleMongoQueryBuilder(String doc, Map<String, Map<SimpleMatchCase, String>> filters, List<String> priority) {
        builder_ = QueryBuilder.start();

        if (priority == null) {
            for (final String key : filters.keySet()) {
                eval(doc, key, filters);
            }
        } else {
            // The keys are copied into a TreeSet so the leftover fields come out sorted and
            // removing them does not change the caller's map. Example: fields {b, a, c} with
            // priority [c, x] give c, then a, b. The x is skipped because it has no filter.
            final Set<String> keys = new TreeSet<>(filters.keySet());

            for (final String key : priority) {
                if (!keys.contains(key)) {
                    continue;
                }
                eval(doc, key, filters);
                keys.remove(key);
            }

            for (final String key : keys) {
                eval(doc, key, filters);
            }
        }
    }

    /**
     * One field can carry several match cases, and each adds its own clause on the same path.
     */
    private void eval(String doc, String key, Map<String, Map<SimpleMatchCase, String>> filters) {
        final Map<SimpleMatchCase, String> matchCases = filters.get(key);
        for (final SimpleMatchCase matchCase : matchCases.keySet()) {
            String format = "";
            String value = matchCases.get(matchCase);
            if (matchCase == SimpleMatchCase.BEFORE || matchCase == SimpleMatchCase.AFTER) {
                // Only the text before the first ':' becomes the format, so "datetime:" followed
                // by a time value keeps the colons inside the time. With no colon the format stays
                // empty, and before/after can only try an integer bound.
                final int pos = value.indexOf(":");
                if (pos != -1) {
                    format = value.substring(0, pos);
                    value = value.substring(pos + 1);
                }
            }

            // The key is encoded again on every pass of the loop. Encoding already-encoded text
            // leaves it unchanged, because the output contains no '$' or '.'.
            key = SimpleMongoUtil.encodeKey(key);
            switch (matchCase) {
                case MATCH:
                    match(doc, key, value);
                    break;
                case PREFIX_MATCH:
                    prefix_match(doc, key, value);
                    break;
                case SUFFIX_MATCH:
                    suffix_match(doc, key, value);
                    break;
                case PARTIAL_MATCH:
                    // A leading '^' turns a partial match into a prefix match on the rest of the
                    // value.
                    if (value.startsWith("^")) {
                        prefix_match(doc, key, value.substring(1));
                    } else {
                        partial_match(doc, key, value);
                    }
                    break;
                case NOT_MATCH:
                    not_match(doc, key, value);
                    break;
                case NOT_PREFIX_MATCH:
                    not_prefix_match(doc, key, value);
                    break;
                case NOT_SUFFIX_MATCH:
                    not_suffix_match(doc, key, value);
                    break;
                case NOT_PARTIAL_MATCH:
                    not_partial_match(doc, key, value);
                    break;
                case BEFORE:
                    before(doc, key, value, format);
                    break;
                case AFTER:
                    after(doc, key, value, format);
                    break;
                case EXISTS:
                    exists(doc, key);
                    break;
                case NOT_EXISTS:
                    not_exists(doc, key);
                    break;
                default:
            }
        }
    }

    public BasicDBObject get() {
        return (BasicDBObject) builder_.get();
    }

    /**
     * Alternatives are converted the same way as single values. They stay strings for id-like keys
     * and otherwise go through castObject, so "1|2" becomes Integers 1 and 2.
     */
    private Object[] cast(String key, String[] values) {
        final List<Object> o = new ArrayList<>();
        if (SimpleMongoUtil.isNotCast(key)) {
            for (final String value : values) {
                o.add(value);
            }
        } else {
            for (final String value : values) {
                o.add(SimpleMongoUtil.castObject(value));
            }
        }

        return o.toArray(new Object[0]);
    }

    /**
     * Each alternative is quoted so that regex metacharacters match literally. For example,
     * "a.b|c" becomes "(\Qa.b\E|\Qc\E)".
     */
    private String getRegExPattern(String value) {

        final String[] values = value.split("\\|");
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; i++) {

            if (sb.length() > 0) {
                sb.append("|");
            }

            sb.append(Pattern.quote(values[i]));
        }

        return "(" + sb.toString() + ")";
    }

    private void match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        // A single value becomes an equality test. With '|', the clause becomes an $in over all
        // alternatives.
        if (!value.contains("|")) {
            if (SimpleMongoUtil.isNotCast(key)) {
                builder.is(value);
            } else {
                builder.is(SimpleMongoUtil.castObject(value));
            }
        } else {
            builder.in(cast(key, value.split("\\|")));
        }
    }

    private void prefix_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            builder.regex(Pattern.compile("^" + Pattern.quote(value)));
        } else {
            builder.regex(Pattern.compile("^" + getRegExPattern(value)));
        }
    }

    private void suffix_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            builder.regex(Pattern.compile(Pattern.quote(value) + "$"));
        } else {
            builder.regex(Pattern.compile(getRegExPattern(value) + "$"));
        }
    }

    private void partial_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            builder.regex(Pattern.compile(".*" + Pattern.quote(value) + ".*"));
        } else {
            builder.regex(Pattern.compile(".*" + getRegExPattern(value) + ".*"));
        }
    }

    private void not_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            if (SimpleMongoUtil.isNotCast(key)) {
                builder.notEquals(value);
            } else {
                builder.notEquals(SimpleMongoUtil.castObject(value));
            }
        } else {
            // Alternatives become a $nin, so the field must differ from every one of them.
            builder.notIn(cast(key, value.split("\\|")));
        }
    }

    private void not_prefix_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            // The lookahead at the start rejects any string that begins with the value or with any
            // alternative.
            builder.regex(Pattern.compile("^(?!" + Pattern.quote(value) + ").*$"));
        } else {
            builder.regex(Pattern.compile("^(?!" + getRegExPattern(value) + ").*$"));
        }
    }

    private void not_suffix_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            // Every position is checked so that the value followed by end of string never starts
            // there, which rejects strings ending with the value.
            builder.regex(Pattern.compile("^((?!" + Pattern.quote(value) + "$).)*$"));
        } else {
            builder.regex(Pattern.compile("^((?!" + getRegExPattern(value) + "$).)*$"));
        }
    }

    private void not_partial_match(String doc, String key, String value) {
        final QueryBuilder builder = builder_.and(doc + key);
        if (!value.contains("|")) {
            // The '.+' requires at least one character, so an empty string never matches this
            // clause.
            builder.regex(Pattern.compile("^(?!.*" + Pattern.quote(value) + ").+$"));
        } else {
            builder.regex(Pattern.compile("^(?!.*" + getRegExPattern(value) + ").+$"));
        }
    }

    // datetime patterns
    private static final Pattern PATTERN_DATE = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");
    /**
     * castObject in SimpleMongoUtil uses the same shapes. The length checks in before/after are a
     * cheap test run before these patterns.
     */
    private static final Pattern PATTERN_DATETIMEMILLIS = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}\\.\\d{3}");
    private static final Pattern PATTERN_DATETIME = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}");

    /**
     * Adds an inclusive upper bound, a Date for the "date" and "datetime" formats. A
     * ParseException adds nothing.
     */
    private void before(String doc, String key, String value, String format) {
        final int length = value.length();
        if (format.equals("date") && length == 10 && PATTERN_DATE.matcher(value).matches()) {
            try {
                builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDate(value));
            } catch (final ParseException e) {
            }
        } else if (format.equals("datetime") && length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {
            try {
                builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDateTimeMillis(value));
            } catch (final ParseException e) {
            }
        } else if (format.equals("datetime") && length == 19 && PATTERN_DATETIME.matcher(value).matches()) {
            try {
                builder_.and(doc + key).lessThanEquals(DateTimes.parseSimpleFormatDateTime(value));
            } catch (final ParseException e) {
            }
        }
        // This integer attempt runs after every branch. For a date value Integer.valueOf throws,
        // so nothing more is added, while "42" gives an extra bound of at most 42.
        try {
            builder_.and(doc + key).lessThanEquals(Integer.valueOf(value));
        } catch (final NumberFormatException e) {
        }
    }

    /**
     * Mirrors before() with an inclusive lower bound, and it also ends with the same integer
     * attempt.
     */
    private void after(String doc, String key, String value, String format) {
        final int length = value.length();
        if (format.equals("date") && length == 10 && PATTERN_DATE.matcher(value).matches()) {
            try {
                builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDate(value));
            } catch (final ParseException e) {
            }
        } else if (format.equals("datetime") && length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {
            try {
                builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDateTimeMillis(value));
            } catch (final ParseException e) {
            }
        } else if (format.equals("datetime") && length == 19 && PATTERN_DATETIME.matcher(value).matches()) {
            try {
                builder_.and(doc + key).greaterThanEquals(DateTimes.parseSimpleFormatDateTime(value));
            } catch (final ParseException e) {
            }
        }
        try {
            builder_.and(doc + key).greaterThanEquals(Integer.valueOf(value));
        } catch (final NumberFormatException e) {
        }
    }

    private void exists(String doc, String key) {
        // The field must be present; its value is not checked.
        builder_.and(doc + key).exists(true);
    }

    private void not_exists(String doc, String key) {
        builder_.and(doc + key).exists(false);
    }
}
