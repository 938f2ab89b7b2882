/*
 * Implements every JsonParseListener callback with an empty body, so a subclass overrides only the
 * events it needs. The class is abstract but declares no abstract method, so it is used only
 * through a subclass. Any event the subclass does not override is dropped without effect.
 */
package jp.co.evnonix.json;

/**
 * JSONParserのアダプタクラス.
 */
public abstract class JsonParseAdapter implements JsonParseListener {
    /**
     * コンストラクタ.
     */
    public JsonParseAdapter() {
    }

    @Override
    public void onBeginDocument() {
    }

    @Override
    public void onEndDocument() {
    }

    @Override
    public void onBeginString() {
    }

    @Override
    public void onEndString(final String value) {
    }

    @Override
    public void onBeginNumber() {
    }

    @Override
    public void onEndNumber(final Number value) {
    }

    @Override
    public void onBeginBoolean() {
    }

    @Override
    public void onEndBoolean(final boolean value) {
    }

    @Override
    public void onBeginArray() {
    }

    @Override
    public void onEndArray() {
    }

    @Override
    public void onBeginObject() {
    }

    @Override
    public void onEndObject() {
    }

    @Override
    public void onBeginObjectKey() {
    }

    /**
     * Key text arrives only here; onBeginObjectKey carries no data.
     */
    @Override
    public void onEndObjectKey(final String value) {
    }

    @Override
    public void onBeginObjectValue() {
    }

    @Override
    public void onEndObjectValue() {
    }

    @Override
    public void onBeginNull() {
    }

    @Override
    public void onEndNull() {
    }
}
