/*
 * Receives each SimpleStoreDBObject that nativeFind hands to it.
 */
package jp.co.evnonix.debonair;

public interface SimpleStoreCallback {
    void eval(SimpleStoreDBObject object);
}
