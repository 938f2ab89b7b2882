/*
 * Builds a Leaf tree from JsonParser callbacks. Each finished scalar, and each newly opened array
 * or hash, is passed to append. append attaches it to the container on top of parentStack_, using
 * the last key from onEndObjectKey for hashes, or makes it the root leaf_ when no container is
 * open. Opening callbacks push the new container and closing ones pop it, so the stack mirrors the
 * parser's nesting. leaf() returns the root, which stays NULL_LEAF when the input yields no value.
 */
package jp.co.evnonix.json;

import java.util.Stack;

import jp.co.evnonix.leaf.ArrayLeaf;
import jp.co.evnonix.leaf.BooleanLeaf;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.leaf.NullLeaf;
import jp.co.evnonix.leaf.NumberLeaf;
import jp.co.evnonix.leaf.StringLeaf;

/**
 * JSON解析結果を{@link Leaf}で構築するためのビルダー用リスナ
 * 
 * 
 */
class LeafBuilder implements JsonParseListener {
    /**
     * JSON解析ルート。
     * 
     * この変数の型はレイフタイプに応じて変化する。
     */
    Leaf leaf_ = Leaf.NULL_LEAF;

    /**
     * Objectキー情報.
     */
    String hashKey_;

    /**
     * 親Leafスタック
     */
    Stack<Leaf> parentStack_ = new Stack<Leaf>();

    /**
     * コンストラクタ.
     */
    public LeafBuilder() { // NOPMD
    }

    public Leaf leaf() {
        return leaf_;
    }

    @Override
    public void onBeginDocument() { // NOPMD
    }

    @Override
    public void onEndDocument() {
        // Clearing drops any containers left open; leaf_ keeps the root already built.
        parentStack_.clear();
    }

    @Override
    public void onBeginString() { // NOPMD
    }

    @Override
    public void onEndString(String value) {
        append(new StringLeaf(value));
    }

    @Override
    public void onBeginNumber() { // NOPMD
    }

    @Override
    public void onEndNumber(Number value) {
        append(new NumberLeaf(value));
    }

    @Override
    public void onBeginBoolean() { // NOPMD
    }

    @Override
    public void onEndBoolean(boolean value) {
        append(new BooleanLeaf(value));
    }

    @Override
    public void onBeginArray() {
        // The array is attached to its parent before being pushed, so it is already in the tree
        // while its elements are added.
        parentStack_.push(append(new ArrayLeaf()));
    }

    @Override
    public void onEndArray() {
        // An unmatched close leaves the stack empty instead of throwing EmptyStackException.
        if (parentStack_.isEmpty()) {
            return;
        }
        parentStack_.pop();
    }

    @Override
    public void onBeginObject() {
        parentStack_.push(append(new HashLeaf()));
    }

    @Override
    public void onEndObject() {
        if (parentStack_.isEmpty()) {
            return;
        }
        parentStack_.pop();
    }

    @Override
    public void onBeginObjectKey() { // NOPMD
    }

    @Override
    public void onEndObjectKey(String value) {
        hashKey_ = value;
    }

    @Override
    public void onBeginObjectValue() { // NOPMD
    }

    @Override
    public void onEndObjectValue() { // NOPMD
    }

    @Override
    public void onBeginNull() { // NOPMD
    }

    @Override
    public void onEndNull() {
        append(new NullLeaf());
    }

    /**
     * 構築途中のLeafに子Leafを追加する
     * 
     * @param child 追加する子Leaf
     * @return 追加した子Leaf
     */
    protected Leaf append(Leaf child) {
        if (parentStack_.isEmpty()) {
            // A value with no open container becomes the root; a later top-level value replaces
            // it.
            leaf_ = child;
            return child;
        }
        Leaf parent = parentStack_.peek();

        switch (parent.getType()) {
            case HASH:
                // hashKey_ is the key stored by the latest onEndObjectKey, so keys and values pair
                // up by the order of the callbacks.
                parent.put(hashKey_, child);
                break;
            case ARRAY:
                parent.add(child);
                break;
            default:
                leaf_ = child;
                break;
        }

        return child;
    }
}
