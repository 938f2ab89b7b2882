/*
 * Checked exception for JSON failures, created either empty or with a message passed to Exception.
 */
package jp.co.evnonix.json;

/**
 * JSON例外クラス
 */
public class JsonException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * デフォルトコンストラクタ
     */
    public JsonException() {
    }

    /**
     * メッセージの指定が可能なコンストラクタ
     * 
     * @param message エラーメッセージ
     */
    public JsonException(final String message) {
        super(message);
    }
}
