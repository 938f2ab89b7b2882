/*
 * Callback type that Store.nativeFind accepts; eval receives a StoreDBObject.
 */
package jp.co.evnonix.debonair;

public interface StoreCallback {
  public void eval(StoreDBObject obj);
}
