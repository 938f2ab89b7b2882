/*
 * Signals JSON text that cannot be parsed; JsonParser builds it with a message quoting the
 * rejected text.
 */
package jp.co.evnonix.json;

/**
 * JSON解析例外クラス
 */
public class JsonParseException extends JsonException {
    private static final long serialVersionUID = 1L;

    /**
     * デフォルトコンストラクタ
     */
    public JsonParseException() {
    }

    /**
     * メッセージの指定が可能なコンストラクタ
     * 
     * @param message エラーメッセージ
     */
    public JsonParseException(final String message) {
        super(message);
    }
}
