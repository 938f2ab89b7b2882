/*
 * Parses JSON text one character at a time as a push state machine and reports what it finds as
 * begin/end callbacks to a JsonParseListener. The parse overloads without a listener use a
 * LeafBuilder and return the tree it built. currentStatus_ picks the handler for the next
 * character, while statusStack_ records the open values; an array or object entry stays on the
 * stack while its elements are read in UNFIXED state. Scalars collect their characters in buf_ and
 * end at a closing quote, at ':' for unquoted keys, or, for numbers, booleans and null, at
 * whitespace or one of , ] }. needsObjectKey_ switches strings between key and value roles inside
 * objects. parse resets none of these fields, so one instance serves one document, as Json's
 * loaders use it.
 */
package jp.co.evnonix.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import jp.co.evnonix.leaf.Leaf;

/**
 * JSON解析器
 * JSON解析結果はコールバックにより、通知される。<br>
 * コールバックの定義は、{@link JsonParseListener} を使用する。<br>
 * なお、本クラスはJSON標準に(ほぼ)完全には準拠していない。<br>
 * 例えば、ユニコード文字は未サポートで、独自の拡張機能もある。
 * 
 * 
 */
public class JsonParser {
    /**
     * JSON解析コールバックリスナ
     */
    JsonParseListener listener_;

    /**
     * 解析ステータス定義用Enumクラス
     */
    enum ParsingStatus {
        /**
         * ステータス未決定
         */
        UNFIXED,
        /**
         * 文字列解析中
         */
        PARSING_STRING,
        /**
         * 数値解析中
         */
        PARSING_NUMBER,
        /**
         * 真偽値解析中
         */
        PARSING_BOOLEAN,
        /**
         * 配列解析中
         */
        PARSING_ARRAY,
        /**
         * Object解析中
         */
        PARSING_OBJECT,
        /**
         * null解析中
         */
        PARSING_NULL,
    }

    /**
     * カレントステータス
     */
    ParsingStatus currentStatus_ = ParsingStatus.UNFIXED;

    /**
     * カレントステータスStack
     */
    Stack<ParsingStatus> statusStack_ = new Stack<ParsingStatus>();

    /**
     * バッファ
     */
    StringBuilder buf_ = new StringBuilder();

    /**
     * 引用符<br>
     * null文字の場合は引用符なしステータスを指す
     */
    char quotation_ = '\"';

    /**
     * エスケープ記号解析中か否か
     */
    boolean escaping_ = false;

    /**
     * Objectキー待ちか否か
     */
    boolean needsObjectKey_ = false;

    /**
     * 空白判定
     * 
     * @param c 判定文字
     * @return 判定結果
     */
    public static boolean isWhiteSpace(char c) {
        // Only CR, LF, space and tab end a number, boolean or null. They are also the only
        // characters the array and object handlers skip between elements; any other character
        // there throws.
        return (c == '\r') || (c == '\n') || (c == ' ') || (c == '\t');
    }

    /**
     * ターミネータ判定
     * 
     * @param c 判定文字
     * @return 判定結果
     */
    public static boolean isTerminator(char c) {
        // These three characters end a number, boolean or null token. doTerminate then applies the
        // same character to the enclosing container, so in "1]" the ']' both ends the number and
        // closes the array.
        return (c == ',') || (c == ']') || (c == '}');
    }

    /**
     * バッファーサイズ
     */
    public static int BUF_SIZE = 10 * 1024;

    /**
     * JSON解析処理開始
     * 
     * @param in リーダ
     * @return 解析結果
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public Leaf parse(Reader in) throws IOException, JsonParseException {
        // LeafBuilder turns the callbacks into a Leaf tree, and leaf() returns its root after all
        // input has been fed.
        LeafBuilder builder = new LeafBuilder();
        parse(in, builder);
        return builder.leaf();
    }

    /**
     * JSON解析処理開始
     * 
     * @param in リーダ
     * @param listener コールバック用リスナ
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public void parse(Reader in, JsonParseListener listener) //
            throws IOException, JsonParseException {
        // The listener is kept in a field because every feed handler calls it; each call to parse
        // replaces it.
        listener_ = listener;
        listener_.onBeginDocument();
        // Input is read in chunks of BUF_SIZE chars and fed one char at a time, so chunk
        // boundaries never affect the result. read returns -1 at end of input, which ends the
        // loop.
        char[] buf = new char[JsonParser.BUF_SIZE];
        int n = 0;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            for (int i = 0; i < n; i++) {
                feed(buf[i]);
            }
        }
        // Reached only if no JsonParseException was thrown; LeafBuilder uses it to drop its parent
        // stack.
        listener_.onEndDocument();
    }

    /**
     * JSON解析処理開始
     * 
     * @param in 入力ストリーム
     * @return 解析結果
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public Leaf parse(InputStream in) throws IOException, JsonParseException {
        // Same as the Reader form; the listener overload below decodes the bytes as UTF-8.
        LeafBuilder builder = new LeafBuilder();
        parse(in, builder);
        return builder.leaf();
    }

    /**
     * JSON解析処理開始
     * 
     * @param in 入力ストリーム
     * @param listener コールバック用リスナ
     * @throws IOException 入出力エラー
     * @throws JsonParseException JSON解析エラー
     */
    public void parse(InputStream in, JsonParseListener listener) //
            throws IOException, JsonParseException {
        // The bytes are decoded as UTF-8.
        parse(new InputStreamReader(in, StandardCharsets.UTF_8), listener);
    }

    /**
     * 1文字解析シーケンス開始
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feed(char c) throws JsonParseException {
        // Each character goes to exactly one handler chosen by currentStatus_. A handler may
        // change the status for the next character, or call another handler to process the same
        // character, as doBeginNumber does with its first digit.
        switch (currentStatus_) {
            case UNFIXED:
                feedInUnfixed(c);
                break;
            case PARSING_STRING:
                feedInParsingString(c);
                break;
            case PARSING_NUMBER:
                feedInParsingNumber(c);
                break;
            case PARSING_BOOLEAN:
                feedInParsingBoolean(c);
                break;
            case PARSING_ARRAY:
                feedInParsingArray(c);
                break;
            case PARSING_OBJECT:
                feedInParsingObject(c);
                break;
            case PARSING_NULL:
                feedInParsingNull(c);
                break;
            default:
                // can't reached here.
                break;
        }
    }

    /**
     * 解析ステータスの遷移
     * 
     * @param status 解析ステータス
     */
    protected void pushStatus(ParsingStatus status) {
        // Callers that open a container overwrite currentStatus_ with UNFIXED right after this, so
        // the stack, not currentStatus_, records the nesting.
        currentStatus_ = status;
        statusStack_.push(status);
    }

    /**
     * 解析ステータスの復帰
     */
    protected void popStatus() {
        // Guarded so that closing a value when nothing is open leaves the stack empty instead of
        // throwing EmptyStackException.
        if (!statusStack_.empty()) {
            statusStack_.pop();
        }
        // After a pop, the current status becomes the enclosing container. The next character then
        // goes to feedInParsingArray or feedInParsingObject, which accept only a separator, a
        // closer or whitespace.
        currentStatus_ = (statusStack_.empty()) ? ParsingStatus.UNFIXED : statusStack_.peek();
    }

    /**
     * 1文字解析シーケンス: 未決定ステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInUnfixed(char c) throws JsonParseException {
        // UNFIXED means a value or key is expected. Whitespace is skipped, and brackets are
        // handled before the key check, so they are recognised even where a key is expected.
        switch (c) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                return;
            case '[':
                doBeginArray();
                return;
            case ']':
                // ']' closes the array only when the innermost open container is an array. This
                // covers both "[]" and the position right after a ',', as in "[1,]".
                if ((!statusStack_.empty()) //
                        && (statusStack_.peek() == ParsingStatus.PARSING_ARRAY)) {
                    doEndArray();
                    return;
                }
                // 配列解析中でない場合はObject解析開始として扱う
                doBeginObject();
                return;
            case '{':
                doBeginObject();
                return;
            case '}':
                // '}' closes only an innermost object. This covers "{}" and "{"a":1,}"; in the
                // second, the ',' has already sent onEndObjectValue and set needsObjectKey_.
                if ((!statusStack_.empty()) //
                        && (statusStack_.peek() == ParsingStatus.PARSING_OBJECT)) {
                    doEndObject();
                    return;
                }
                break;
        }
        // 比較的、予想が多そうな以下を強制的に文字列と見なす
        if (needsObjectKey_) {
            quotation_ = '\0';
            // In key position any other character starts a key. doBeginString sets quotation_
            // again from c, so a key opening with ' or " is read as quoted. Any other first
            // character becomes part of an unquoted key that ends at ':'; for example, name : 1
            // gives the key "name " with its trailing space.
            doBeginString(c);
            return;
        }
        // Outside key position the first character picks the value type, and '+' or '-' counts as
        // a number start. Any character not listed, such as the ':' after a quoted key, is
        // ignored.
        switch (c) {
            case '\"':
            case '\'':
                doBeginString(c);
                break;
            case '+':
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                doBeginNumber(c);
                break;
            case 'f':
            case 't':
                doBeginBoolean(c);
                break;
            case 'n':
                doBeginNull(c);
                break;
            default:
                break;
        }
    }

    /**
     * 文字列解析開始
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginString(char c) throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_STRING);
        // buf_ is replaced for each token, so it holds only the current scalar's characters. An
        // opening quote is not stored; it becomes the closing delimiter instead.
        buf_ = new StringBuilder();
        if ((c == '\"') || (c == '\'')) {
            quotation_ = c;
        } else {
            quotation_ = '\0';
            buf_.append(c);
        }
        // The same string states serve keys and values; needsObjectKey_ decides which callbacks
        // are sent at both ends.
        if (needsObjectKey_) {
            listener_.onBeginObjectKey();
        } else {
            listener_.onBeginString();
        }
    }

    /**
     * 文字列解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndString() throws JsonParseException {
        String value = buf_.toString();
        // Popping returns currentStatus_ to the enclosing container. For a key, doEndObjectKey
        // then sets it to UNFIXED so the value after ':' can start.
        popStatus();
        if (needsObjectKey_) {
            doEndObjectKey(value);
        } else {
            listener_.onEndString(value);
        }
    }

    /**
     * 1文字解析シーケンス: 文字列ステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingString(char c) throws JsonParseException {
        // Strings may not span lines: a raw CR or LF inside one throws, and the message includes
        // the text read so far.
        if ((c == '\r') || (c == '\n')) {
            throw new JsonParseException("string not terminated. \"" + buf_.toString() + "\"");
        }

        // An escaped quote does not close the string; it reaches the escape switch and is kept.
        // Inside double quotes, a\"b therefore yields a"b.
        if ((quotation_ != '\0') && (c == quotation_) && (!escaping_)) {
            // reached to the end.
            doEndString();
            return;
        }
        // An unquoted string arises only in key position. It ends at the first ':', and that ':'
        // is consumed here.
        if ((quotation_ == '\0') && (c == ':')) {
            doEndString();
            return;
        }

        if (escaping_) {
            // 対応しないエスケープ記号の場合は「\」と１文字として出力するので、
            // 文字の追加はこのif文の外で行う。
            switch (c) {
                case '\"':
                    break;
                case '\'':
                    break;
                case '\\':
                    break;
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 's':
                    c = ' ';
                    break;
                case 't':
                    c = '\t';
                    break;
                default:
                    buf_.append('\\');
                    break;
            }
            escaping_ = false;
        } else if (c == '\\') {
            // The backslash itself is not stored; only the character after it decides what is
            // appended.
            escaping_ = true;
            return;
        }

        buf_.append(c);
    }

    /**
     * 数値解析開始
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginNumber(char c) throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_NUMBER);
        buf_ = new StringBuilder();
        listener_.onBeginNumber();
        // '+' is dropped rather than stored, so "+5" reaches Double as "5". Any other first
        // character goes through feedInParsingNumber, which keeps it in buf_.
        if (c != '+') {
            feedInParsingNumber(c);
        }
    }

    /**
     * 数値解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndNumber() throws JsonParseException {
        Double n = null;
        String value = buf_.toString();
        try {
            // Every number becomes a Double whatever its form: "10" is reported as 10.0 and
            // "-1.5e3" as -1500.0. Text Double cannot parse, such as "1.2.3" or a lone "+" (an
            // empty buffer), becomes a JsonParseException.
            n = new Double(value);
        } catch (NumberFormatException e) {
            throw new JsonParseException("invalid number format: [" + value + "]");
        }
        listener_.onEndNumber(n);
        popStatus();
    }

    /**
     * 1文字解析シーケンス: 数値ステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingNumber(char c) throws JsonParseException {
        // Digits, signs, '.', exponent letters and any other characters are collected until
        // whitespace or a terminator; validation happens only in doEndNumber.
        if (isWhiteSpace(c) || isTerminator(c)) {
            doEndNumber();
            // The ending character also belongs to the enclosing container and is handled here,
            // because the next feed call will not see it again.
            doTerminate(c);
            return;
        }

        buf_.append(c);
    }

    /**
     * 真偽値解析開始
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginBoolean(char c) throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_BOOLEAN);
        buf_ = new StringBuilder();
        listener_.onBeginBoolean();
        // The first letter goes through the normal handler so it is stored like the rest of the
        // word.
        feedInParsingBoolean(c);
    }

    /**
     * 真偽値解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndBoolean() throws JsonParseException {
        String value = buf_.toString().trim();
        // The whole collected word must equal true or false. A prefix like "tru" or a longer word
        // like "trueish" throws, with that text in the message.
        if ((!value.trim().equals("true")) && (!value.trim().equals("false"))) {
            throw new JsonParseException("invalid format: [" + value + "]");
        }

        listener_.onEndBoolean(Boolean.valueOf(value));
        popStatus();
    }

    /**
     * 1文字解析シーケンス: 真偽値ステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingBoolean(char c) throws JsonParseException {
        // Like a number, a boolean has no fixed length; it ends only at whitespace or a
        // terminator, which is then passed on to doTerminate.
        if (isWhiteSpace(c) || isTerminator(c)) {
            doEndBoolean();
            doTerminate(c);
            return;
        }

        buf_.append(c);
    }

    /**
     * ターミネータ処理
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void doTerminate(char c) throws JsonParseException {
        // Whitespace also reaches here and does nothing; the enclosing container's handler then
        // waits for the separator or closer.
        switch (c) {
            case ',':
                doEndItem();
                break;
            case ']':
                doEndArray();
                break;
            case '}':
                doEndObject();
                break;
        }
    }

    /**
     * 配列解析開始
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginArray() throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_ARRAY);
        // The stack keeps PARSING_ARRAY while currentStatus_ becomes UNFIXED. The next
        // non-whitespace character either starts the first element or, if it is ']', closes the
        // array.
        currentStatus_ = ParsingStatus.UNFIXED;
        listener_.onBeginArray();
    }

    /**
     * 配列解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndArray() throws JsonParseException {
        listener_.onEndArray();
        // After the pop, the status is the enclosing container, or UNFIXED at top level.
        popStatus();
    }

    /**
     * 1文字解析シーケンス: 配列ステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingArray(char c) throws JsonParseException {
        // Reached after an element ended with a closing quote, bracket or brace, or after
        // whitespace ended a scalar. ',' returns to UNFIXED for the next element. Any other
        // non-whitespace character means two values with no separator, as in [1 2], and throws.
        switch (c) {
            case ',':
                doEndItem();
                break;
            case ']':
                doEndArray();
                return;
            default:
                if (!isWhiteSpace(c)) {
                    throw new JsonParseException("array not terminated.");
                }
                break;
        }
    }

    /**
     * Object解析開始
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginObject() throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_OBJECT);
        currentStatus_ = ParsingStatus.UNFIXED;
        // Set so that the first non-whitespace character after '{' is read as a key. As with
        // arrays, the stack holds PARSING_OBJECT while currentStatus_ is UNFIXED.
        needsObjectKey_ = true;
        listener_.onBeginObject();
    }

    /**
     * Object解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndObject() throws JsonParseException {
        // onEndObjectValue is sent only while a value is still open, that is, when the object is
        // not empty and its last member was not followed by ','.
        if (!needsObjectKey_) {
            listener_.onEndObjectValue();
        }
        listener_.onEndObject();
        popStatus();
        // The closed object is itself a value of the enclosing array or object.
        needsObjectKey_ = false;
    }

    /**
     * Objectキー解析終了
     * 
     * @param value Objectキー
     */
    protected void doEndObjectKey(String value) {
        // Cleared first so the next string is reported as a value rather than another key.
        needsObjectKey_ = false;
        listener_.onEndObjectKey(value);
        listener_.onBeginObjectValue();

        // TODO ステータス強制遷移は要検討
        currentStatus_ = ParsingStatus.UNFIXED;
    }

    /**
     * Object値解析終了
     */
    protected void doEndObjectValue() {
        listener_.onEndObjectValue();
        // Called for each ',' inside an object; setting needsObjectKey_ makes the next token a
        // key.
        needsObjectKey_ = true;
    }

    /**
     * 1文字解析シーケンス: Objectステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingObject(char c) throws JsonParseException {
        // Reached after a member value ended. Only ',' (next member), '}' (close) or whitespace
        // are accepted, so {"a":1 "b":2} throws.
        switch (c) {
            case ',':
                doEndItem();
                break;
            case '}':
                doEndObject();
                return;
            default:
                if (!isWhiteSpace(c)) {
                    throw new JsonParseException("object not terminated.");
                }
                break;
        }
    }

    /**
     * 要素終了ステータス
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndItem() throws JsonParseException {
        // The status becomes UNFIXED without touching the stack, so the container stays open for
        // its next element. Inside an object, the current value is also closed so that a key is
        // expected next.
        currentStatus_ = ParsingStatus.UNFIXED;
        if ((!statusStack_.empty()) //
                && (statusStack_.peek() == ParsingStatus.PARSING_OBJECT)) {
            doEndObjectValue();
        }
    }

    /**
     * null解析開始
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void doBeginNull(char c) throws JsonParseException {
        pushStatus(ParsingStatus.PARSING_NULL);
        buf_ = new StringBuilder();
        listener_.onBeginNull();
        // The 'n' is stored like every later character, so doEndNull checks the whole word.
        feedInParsingNull(c);
    }

    /**
     * null解析終了
     * 
     * @throws JsonParseException JSON解析エラー
     */
    protected void doEndNull() throws JsonParseException {
        String value = buf_.toString();
        // Only the exact word null is accepted; "nul," throws with the message invalid format:
        // [nul].
        if (!value.trim().equals("null")) {
            throw new JsonParseException("invalid format: [" + value + "]");
        }

        listener_.onEndNull();
        popStatus();
    }

    /**
     * 1文字解析シーケンス: nullステータス
     * 
     * @param c 解析文字
     * @throws JsonParseException JSON解析エラー
     */
    protected void feedInParsingNull(char c) throws JsonParseException {
        // Ends at whitespace or a terminator, as numbers and booleans do, and the terminator then
        // goes to doTerminate.
        if (isWhiteSpace(c) || isTerminator(c)) {
            doEndNull();
            doTerminate(c);
            return;
        }

        buf_.append(c);
    }
}
