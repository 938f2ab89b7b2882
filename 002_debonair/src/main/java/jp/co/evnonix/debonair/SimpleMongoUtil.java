/*
 * Converts between SimpleEntry objects and BSON documents and keeps '$' and '.' out of stored
 * field names. toEntry reads top-level id and _id plus data.metadata and data.property into leaf
 * trees, decoding each key. toObject writes id, _id and entry.data, encoding keys and sorting hash
 * fields. String leaves are typed by castObject into booleans, Dates or numbers, except under
 * id-like keys. SimpleMongoQueryBuilder uses the same key encoding and casting, so query values
 * line up with the stored types.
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
 * Debonair Object Relational Mapping<br>
 * <br>
 * SimpleEntry Util<br>
 * <br>
 */
public class SimpleMongoUtil {

    public SimpleMongoUtil() {}

    /**
     * '#' starts every escape sequence. decodeKey looks for it to find runs it may decode.
     */
    private static final char ENCODED_PREFIX = '#';

    /**
     * The two are parallel: a character's index in ENCODE_KEYS picks its escape. '$' becomes
     * "#{0x24}" and '.' becomes "#{0x2e}", each seven characters long.
     */
    private static final String ENCODE_KEYS = "$.";
    private static final String[] ENCODED_KEYS = { ENCODED_PREFIX + "{0x24}",
            ENCODED_PREFIX + "{0x2e}" };

    // full-width '$' and '.' are decoded to their ASCII forms
    private static final String DECODE_KEYS = "\uff04\uff0e";
    /**
     * Parallel to DECODE_KEYS: the full-width form at each index maps to the ASCII string at the
     * same index.
     */
    private static final String[] DECODED_KEYS = { "$", "." };

    /**
     * Example: "a.b" becomes "a#{0x2e}b". The capacity is only a starting size, and the builder
     * grows if more room is needed.
     */
    public static String encodeKey(String key) {

        final int length = key.length();
        final StringBuilder sb = new StringBuilder(length * 2);

        for (int i = 0; i < length; i++) {
            final char c = key.charAt(i);

            final int index = ENCODE_KEYS.indexOf(c);
            if (index == -1) {
                sb.append(c);

                continue;
            }

            sb.append(ENCODED_KEYS[index]);
        }

        return sb.toString();
    }

    /**
     * Reverses encodeKey and also maps full-width '$' and '.' to ASCII. A '#' that starts an
     * unknown seven-character run is copied as is. A '#' with fewer than seven
     * characters left copies the rest of the key unchanged.
     */
    public static String decodeKey(String key) {
        final int length = key.length();
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            final char c = key.charAt(i);
            if (DECODE_KEYS.indexOf(c) != -1) {
                sb.append(DECODED_KEYS[DECODE_KEYS.indexOf(c)]);
                continue;
            }
            if (c == ENCODED_PREFIX) {
                // The check passes only when a full seven-character run fits. In "x#{0x24}"
                // (length 8), the '#' sits at 1 and 1+6 < 8, so the result is "x$".
                if (i + 6 < length) {

                    boolean match = false;
                    final String s = key.substring(i, i + 6 + 1);
                    for (int index = 0; index < ENCODED_KEYS.length; index++) {
                        if (ENCODED_KEYS[index].equals(s)) {
                            sb.append(ENCODE_KEYS.charAt(index));
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        // Only the '#' is copied, so an encoded run right after it is still read.
                        sb.append(c);
                        continue;
                    }

                    // This skips six characters of the run, and the loop's increment skips the
                    // seventh.
                    i += 6;
                } else {
                    sb.append(key.substring(i));
                    break;
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * The expiration defaults to -1 when metadata has no such key. data and metadata must both be
     * present.
     */
    public static long getExpiration(BasicDBObject o) {

        final BasicDBObject data = (BasicDBObject) o.get("data");
        final BasicDBObject metadata = (BasicDBObject) data.get("metadata");

        return metadata.getLong("expiration", -1);
    }

    // de-serialize

    public static SimpleEntry toEntry(BasicDBObject o) {
        // If the document has no data field, the entry carries only its id.
        final SimpleEntry entry = new SimpleEntry();

        entry.id = o.getString("id");

        final BasicDBObject data = (BasicDBObject) o.get("data");
        if (data == null) {
            return entry;
        }

        final BasicDBObject metadata = (BasicDBObject) data.get("metadata");
        for (final Map.Entry<String, Object> metadataEntry : metadata.entrySet()) {

            entry(decodeKey(metadataEntry.getKey()), entry.metadata, metadataEntry.getValue());
        }

        final BasicDBObject property = (BasicDBObject) data.get("property");
        for (final Map.Entry<String, Object> propertyEntry : property.entrySet()) {

            entry(decodeKey(propertyEntry.getKey()), entry.properties, propertyEntry.getValue());
        }

        // _id comes from the top level, and any "_id" key in metadata is dropped so it is not also
        // kept as a data field.
        entry.setObjectId(o.getObjectId("_id"));
        entry.metadata.remove("_id");

        return entry;
    }

    /**
     * A null key means o is an array item and is appended to leaf. Otherwise o is put under key. A
     * null value becomes a NullLeaf.
     */
    private static void entry(String key, Leaf leaf, Object o) {

        if (o == null) {
            final Leaf value = new NullLeaf();

            if (key == null) {
                leaf.add(value);
            } else {
                leaf.put(key, value);
            }

            return;
        }

        if (o instanceof List) {
            // An array is read item by item into a list leaf.
            final Leaf list = new ArrayLeaf();
            for (final Object item : (List<?>) o) {
                entry(null, list, item);
            }

            if (key == null) {
                leaf.add(list);
            } else {
                leaf.put(key, list);
            }

            return;
        }

        if (o instanceof DBObject) {
            final Leaf object = new HashLeaf();

            final BasicDBObject hash = (BasicDBObject) o;
            for (final Map.Entry<String, Object> entry : hash.entrySet()) {
                entry(decodeKey(entry.getKey()), object, entry.getValue());
            }

            if (key == null) {
                leaf.add(object);
            } else {
                leaf.put(key, object);
            }
        }

        if (o instanceof String) {
            final Leaf value = new StringLeaf(o.toString());

            if (key == null) {
                leaf.add(value);
            } else {
                leaf.put(key, value);
            }

            return;
        }

        if (o instanceof Number) {
            final Leaf value = new NumberLeaf((Number) o);

            if (key == null) {
                leaf.add(value);
            } else {
                leaf.put(key, value);
            }

            return;
        }

        if (o instanceof Boolean) {
            final Leaf value = new BooleanLeaf((Boolean) o);

            if (key == null) {
                leaf.add(value);
            } else {
                leaf.put(key, value);
            }

            return;
        }

        // A Date is stored as formatted text. On serializing, castObject turns text of this shape
        // back into a Date unless the key is id-like. Values of any type not listed here, such as
        // ObjectId, add nothing.
        if (o instanceof Date) {
            final String value = DateTimes.simpleFormatDateTimeMillis((Date) o);

            if (key == null) {
                leaf.add(value);
            } else {
                leaf.put(key, value);
            }

            return;
        }
    }

    // serialize

    public static BasicDBObject toObject(SimpleEntry entry, ObjectId id) {

        // Only id, data and _id are written. An explicit id argument takes precedence over the
        // entry's own ObjectId.
        final BasicDBObject o = new BasicDBObject();
        o.put("id", entry.id);

        entry.metadata.remove("_id");

        object("data", o, entry.data);

        if (id == null) {
            o.put("_id", entry.getObjectId());
        } else {
            o.put("_id", id);
        }

        return o;
    }

    private static void object(String key, BasicDBObject o, Leaf leaf) {

        if (leaf == null) {
            return;
        }

        final LeafType type = leaf.getType();

        if (type == LeafType.HASH) {

            final BasicDBObject object = new BasicDBObject();

            // Copying into a TreeMap sorts the fields by name, so the written field order does not
            // depend on the leaf's map.
            final Map<String, Leaf> entries = new TreeMap<>(leaf.asHash());

            for (final Map.Entry<String, Leaf> entry : entries.entrySet()) {

                object(encodeKey(entry.getKey()), object, entry.getValue());
            }

            o.put(key, object);

            return;
        }

        if (type == LeafType.ARRAY) {

            // Each item is converted under the list's key, so the same cast rule applies to it.
            final BasicDBList list = new BasicDBList();
            for (final Leaf item : leaf.asArray()) {
                final BasicDBObject holder = new BasicDBObject();
                object(key, holder, item);
                // holder.get(key) picks out the converted item. A null item leaf or a type with no
                // branch below puts nothing, so null is added to the list.
                list.add(holder.get(key));
            }

            o.put(key, list);

            return;
        }

        if (type == LeafType.STRING) {

            // Id-like keys keep their text. Other strings may become a boolean, Date or number.
            if (isNotCast(key)) {
                o.put(key, leaf.asString());
            } else {
                o.put(key, castObject(leaf.asString()));
            }

            return;
        }

        if (type == LeafType.NUMBER) {
            // Numbers pass through a double, so whole values are written as int or long and others
            // as double.
            o.put(key, castNumber(leaf.asDouble()));

            return;
        }

        if (type == LeafType.BOOLEAN) {
            o.put(key, leaf.asBool());

            return;
        }

        if (type == LeafType.NULL) {
            o.put(key, null);

            return;
        }
    }

    // stringToType

    private static final Pattern PATTERN_DATETIMEMILLIS = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}\\.\\d{3}");
    private static final Pattern PATTERN_DATETIME = Pattern.compile("\\d{4}/\\d{2}/\\d{2}\\s\\d{2}\\:\\d{2}\\:\\d{2}");
    private static final Pattern PATTERN_DATE = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");

    /**
     * The pattern allows an optional leading backslash or '$', then an integer without leading
     * zeros or a decimal. "$12" passes the pattern, but castInteger cannot parse it and returns it
     * unchanged.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile(
            "^(\\\\|\\$)?" +
                    "(0|-?[1-9]\\d*|" +
                    "-?(0|[1-9]\\d*)\\.\\d+)$");

    /* friendly */protected static Object castObject(String value) {

        // The checks run cheapest first and end with the text returned as is. Anything empty or
        // longer than 23 characters, the longest date form, stays a string.
        final int length = value.length();

        // string
        if (length == 0 || length > 23) {
            return value;
        }

        // boolean
        if ((length == 4 && value.equals("true")) ||
                (length == 5 && value.equals("false"))) {

            return Boolean.valueOf(value);
        }

        // datetimeMillis
        if (length == 23 && PATTERN_DATETIMEMILLIS.matcher(value).matches()) {

            try {

                return DateTimes.parseSimpleFormatDateTimeMillis(value);
            } catch (final Exception e) {

                return value;
            }
        }
        // datetime
        if (length == 19 && PATTERN_DATETIME.matcher(value).matches()) {

            try {

                return DateTimes.parseSimpleFormatDateTime(value);
            } catch (final Exception e) {

                return value;
            }
        }
        // date
        if (length == 10 && PATTERN_DATE.matcher(value).matches()) {

            try {

                return DateTimes.parseSimpleFormatDate(value);
            } catch (final Exception e) {

                return value;
            }
        }

        // number
        if (length <= 16 && PATTERN_NUMBER.matcher(value).matches()) {

            final boolean hasMinus = value.contains("-");

            // isFixedSize
            if ((!hasMinus && length > 15) || (hasMinus && length > 16)) {
                return value;
            }

            // decimal
            if (value.contains(".")) {

                return castDecimal(value);
            }

            // integer
            return castInteger(value);
        }

        return value;
    }

    // 1.0=>1, other decimals stay strings
    /* friendly */protected static Object castDecimal(String value) {

        // Only a fraction of exactly "0" is cast: "3.0" gives 3, while "3.5" and "3.00" stay
        // strings.
        final String[] values = value.split("\\.");

        if (values.length != 2) {

            return value;
        }
        if (!values[1].equals("0")) {

            return value;
        }

        return castInteger(values[0]);
    }

    /* friendly */protected static Object castInteger(String value) {

        // Integer is tried first, then Long within an exclusive limit of 999999999999999.
        // "99999999999" becomes a Long, and "999999999999999" itself stays a string.
        try {

            return Integer.valueOf(value);
        } catch (final Exception e) {
        }

        try {

            final Long number = Long.valueOf(value);

            if (number >= 999999999999999L || number <= -999999999999999L) {

                return value;
            }

            return number;
        } catch (final Exception e) {
        }

        return value;
    }

    /* friendly */protected static Object castNumber(Double value) {

        // intValue saturates at the int limits, so a limit value signals an out-of-range whole
        // number. Example: 3.0E9 gives Integer.MAX_VALUE, so the long 3000000000 is returned.
        if (value % 1 == 0) {

            final int number = value.intValue();

            if (number == Integer.MAX_VALUE || number == Integer.MIN_VALUE) {

                return value.longValue();
            }

            return number;
        }

        return value.doubleValue();
    }

    /* friendly */protected static boolean isNotCast(String key) {

        // Matches "id", a nested id in its encoded form "#{0x2e}id", or any key ending in "Id".
        // Under such keys, "123" stays a string.
        return key.equals("id") ||
                key.endsWith(ENCODED_KEYS[1] + "id") ||
                key.endsWith("Id");
    }
}
