package jp.co.evnonix.json;

/**
 * JSON解析コールバック用リスナー.
 */
public interface JsonParseListener {
    /**
     * ドキュメント解析処理開始時に呼び出された場合.
     */
    void onBeginDocument();

    /**
     * ドキュメント解析処理終了時に呼び出された場合.
     */
    void onEndDocument();

    /**
     * 文字列処理開始時に呼び出された場合.
     */
    void onBeginString();

    /**
     * 文字列処理終了時に呼び出された場合.
     * 
     * @param value 文字列
     */
    void onEndString(String value);

    /**
     * 数値処理開始時に呼び出された場合.
     */
    void onBeginNumber();

    /**
     * 数値処理終了時に呼び出された場合.
     * 
     * @param value 数値
     */
    void onEndNumber(Number value);

    /**
     * 真偽値処理開始時に呼び出された場合.
     */
    void onBeginBoolean();

    /**
     * 真偽値処理終了時に呼び出された場合.
     * 
     * @param value 真偽値
     */
    void onEndBoolean(boolean value);

    /**
     * 配列開始時に呼び出された場合.
     */
    void onBeginArray();

    /**
     * 配列終了時に呼び出された場合.
     */
    void onEndArray();

    /**
     * Object開始時に呼び出された場合.
     */
    void onBeginObject();

    /**
     * Object終了時に呼び出された場合.
     */
    void onEndObject();

    /**
     * Objectキー処理開始時に呼び出された場合.
     */
    void onBeginObjectKey();

    /**
     * Objectキー処理終了時に呼び出された場合.
     * 
     * @param value Objectキー
     */
    void onEndObjectKey(String value);

    /**
     * Object値処理開始時に呼び出された場合.
     */
    void onBeginObjectValue();

    /**
     * Object値処理終了時に呼び出された場合.
     */
    void onEndObjectValue();

    /**
     * null開始時に呼び出された場合.
     */
    void onBeginNull();

    /**
     * null終了時に呼び出された場合.
     */
    void onEndNull();
}
