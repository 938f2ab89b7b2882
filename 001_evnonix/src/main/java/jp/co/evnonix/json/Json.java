package jp.co.evnonix.json;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Strings;
import jp.co.evnonix.leaf.Leaf;

/**
 * JSON機能複合Utilityクラス
 */
public class Json {
    /**
     * インデント文字定義
     */
    public static final String INDENT = "\t";

    /**
     * コンストラクタ
     */
    private Json() {
    }

    /**
     * プリミティブ型の JSON 化
     * 
     * @param o オブジェクト
     * @param level インデントレベル
     * @param isString 文字列フラグ
     * @return JSON 化結果
     */
    private static String toJson(Object o, int level, boolean isString) {
        // The level argument is not used for scalars. With isString the text of o is escaped and
        // wrapped in double quotes; otherwise toString() is written as is, so Boolean true gives
        // true and Double 1.5 gives 1.5.
        return (o == null) ? "null" //
                : ((isString) ? ("\"" + Strings.escape(o.toString()) + "\"") : o.toString());
    }

    /**
     * 真偽値の JSON 化
     * 
     * @param o 真偽値
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Boolean o, int level) {
        return toJson(o, level, false);
    }

    /**
     * 真偽値の JSON 化
     * 
     * @param o 真偽値
     * @return JSON 化結果
     */
    public static String toJson(Boolean o) {
        return toJson(o, 0);
    }

    /**
     * 文字の JSON 化
     * 
     * @param o 文字
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Character o, int level) {
        return toJson(o, level, true);
    }

    /**
     * 文字の JSON 化
     * 
     * @param o 文字
     * @return JSON 化結果
     */
    public static String toJson(Character o) {
        return toJson(o, 0);
    }

    /**
     * 文字ベクタの JSON 化
     * 
     * @param o 文字ベクタ
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(char[] o, int level) {
        return (o == null) ? "null" : toJson(String.valueOf(o), level, true);
    }


    /**
     * 文字ベクタの JSON 化
     * 
     * @param o 文字ベクタ
     * @return JSON 化結果
     */
    public static String toJson(char[] o) {
        return toJson(o, 0);
    }

    /**
     * 数値の JSON 化
     * 
     * @param n 数値
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Number n, int level) {
        return toJson(n, level, false);
    }

    /**
     * 数値の JSON 化
     * 
     * @param n 数値
     * @return JSON 化結果
     */
    public static String toJson(Number n) {
        return toJson(n, 0);
    }

    /**
     * 文字列の JSON 化
     * 
     * @param s 文字列
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(String s, int level) {
        return toJson(s, level, true);
    }

    /**
     * 文字列の JSON 化
     * 
     * @param s 文字列
     * @return JSON 化結果
     */
    public static String toJson(String s) {
        return toJson(s, 0);
    }

    /**
     * インデントの付与
     * 
     * @param level インデントレベル
     * @return 付与済文字列
     */
    private static String makePadding(int level) {
        // Adds one INDENT per level, so level 2 gives two tabs and level 0 or below gives an empty
        // string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < level; i++) {
            s.append(Json.INDENT);
        }
        return s.toString();
    }

    /**
     * マップの JSON 化
     * 
     * @param o マップ
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Map<String, Leaf> o, int level) {
        // An empty map returns {} on one line, with no padding and no newline.
        if (o.isEmpty()) {
            return "{}";
        }
        final String pad = makePadding(level);
        StringBuilder json = new StringBuilder();
        // Keys are copied into a TreeSet so members are written in natural string order, whatever
        // the map's own order is. A null key makes the TreeSet throw NullPointerException.
        Set<String> keys = new TreeSet<String>(o.keySet());
        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();
            // A separator goes before every member except the first, because the buffer is still
            // empty at the first one.
            if (json.length() > 0) {
                json.append(",\n");
            }
            // Members sit one INDENT deeper than the closing brace. For example, at level 0 with
            // leaves b = number 1 and a = true the result is {\n\t"a": true,\n\t"b": 1.0\n}.
            json.append(pad).append(Json.INDENT) //
                    .append("\"").append(Strings.escape(key)).append("\": ");
            // Nested containers get level + 1 so that their own closing bracket lines up with this
            // member.
            json.append(toJson(o.get(key), level + 1));
        }
        return json.insert(0, "{\n").append("\n").append(pad).append("}").toString();
    }

    /**
     * マップの JSON 化
     * 
     * @param o マップ
     * @return JSON 化結果
     */
    public static String toJson(Map<String, Leaf> o) {
        return toJson(o, 0);
    }

    /**
     * 配列の JSON 化
     * 
     * @param o 配列
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Collection<Leaf> o, int level) {
        if (o.isEmpty()) {
            return "[]";
        }
        final String pad = makePadding(level);
        StringBuilder json = new StringBuilder();
        for (Iterator<Leaf> it = o.iterator(); it.hasNext();) {
            // After the first element the buffer holds at least INDENT plus a value, so its length
            // exceeds 1 and every later element gets a separator first.
            if (json.length() > 1) {
                json.append(",\n");
            }
            json.append(pad).append(Json.INDENT) //
                    .append(toJson(it.next(), level + 1));
        }
        // Elements keep the collection's iteration order. For example, two numbers at level 0 give
        // [\n\t1.0,\n\t2.0\n].
        return json.insert(0, "[\n").append("\n").append(pad).append("]").toString();
    }

    /**
     * 配列の JSON 化
     * 
     * @param o 配列
     * @return JSON 化結果
     */
    public static String toJson(Collection<Leaf> o) {
        return toJson(o, 0);
    }

    /**
     * プリミティブ型の JSON 化<br>
     * 文字列として記述する。
     * 
     * @param o プリミティブ型
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Object o, int level) {
        // Overloads are chosen by static type, so a value held as Object is always quoted. An
        // Integer 5 in an Object variable gives "5", but through the Number overload it gives 5.
        return toJson(o, level, true);
    }

    /**
     * プリミティブ型の JSON 化<br>
     * 
     * @param o プリミティブ型
     * @return JSON 化結果
     * @see #toJson(Object, int) を呼び出す。
     */
    public static String toJson(Object o) {
        return toJson(o, 0);
    }

    /**
     * {@link Leaf} の JSON 化
     * 
     * @param o {@link Leaf}
     * @param level インデントレベル
     * @return JSON 化結果
     */
    public static String toJson(Leaf o, int level) {
        if (o == null) {
            return "null";
        }
        // A null reference and a NULL leaf both give null. Numbers always go through double, so
        // the integer 3 is written as 3.0.
        switch (o.getType()) {
            case NULL:
                return "null";
            case STRING:
                return "\"" + Strings.escape(o.asString()) + "\"";
            case NUMBER:
                return String.valueOf(o.asDouble());
            case BOOLEAN:
                return o.asBool() ? "true" : "false";
            case ARRAY:
                return toJson(o.asArray(), level);
            case HASH:
                return toJson(o.asHash(), level);
        }
        // can't reach here.
        return "";
    }

    /**
     * {@link Leaf} の JSON 化
     * 
     * @param o {@link Leaf}
     * @return JSON 化結果
     */
    public static String toJson(Leaf o) {
        return toJson(o, 0);
    }

    /**
     * {@link Reader} から JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param in リーダ
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJson(Reader in) throws JsonParseException, IOException {
        // A new parser is made for each call because JsonParser keeps its parsing state in fields.
        return new JsonParser().parse(in);
    }

    /**
     * {@link InputStream} から JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param in バイトストリーム
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJson(InputStream in) throws JsonParseException, IOException {
        return new JsonParser().parse(in);
    }

    /**
     * 文字列から JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param json JSON文字列
     * @return {@link Leaf} オブジェクト
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJsonFromString(String json) throws JsonParseException {
        try {
            // getBytes and InputStreamReader both use the platform default charset, so the text
            // round-trips without a named encoding.
            return loadJson(new InputStreamReader(new ByteArrayInputStream(json.getBytes())));
        } catch (IOException e) {
            // An IOException from the in-memory stream gives NULL_LEAF instead of being thrown. A
            // JsonParseException is still thrown to the caller.
            return Leaf.NULL_LEAF;
        }
    }

    /**
     * ファイルから JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param filename ファイル名
     * @param charset 文字エンコード
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJsonFromFile(String filename, String charset) //
            throws JsonParseException, IOException {
        return loadJsonFromFile(new File(filename), charset);
    }

    /**
     * ファイルから JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param filename ファイル名
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJsonFromFile(String filename) //
            throws JsonParseException, IOException {
        return loadJsonFromFile(filename, null);
    }

    /**
     * ファイルから JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param file ファイル
     * @param charset 文字エンコード
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJsonFromFile(File file, String charset) //
            throws JsonParseException, IOException {
        Leaf ret = Leaf.NULL_LEAF;
        Reader reader = null;
        try {
            // A null or empty charset falls back to FileReader and the platform default charset.
            if ((charset != null) && (!charset.equals(""))) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    reader = new BufferedReader(new InputStreamReader(in, charset));
                } catch (UnsupportedEncodingException e) {
                    // reader is still null at this point, so the finally block cannot close the
                    // stream; it is closed here before the exception is rethrown.
                    Streams.close(in);
                    throw e;
                }
            } else {
                reader = new BufferedReader(new FileReader(file));
            }
            ret = loadJson(reader);
        } catch (JsonParseException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the BufferedReader also closes the wrapped stream. This runs on success and
            // on every exception.
            Streams.close(reader);
        }
        return ret;
    }

    /**
     * ファイルから JSON オブジェクトとしての {@link Leaf} オブジェクト読込
     * 
     * @param file ファイル
     * @return {@link Leaf} オブジェクト
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public static Leaf loadJsonFromFile(File file) //
            throws JsonParseException, IOException {
        return loadJsonFromFile(file, null);
    }
}
