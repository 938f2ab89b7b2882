/*
 * Keeps StoreDBObject records in insertion order for Store.nativePost and nativeDelete batches. It
 * can be walked with for-each, and isEmpty lets callers skip an empty batch.
 */
package jp.co.evnonix.debonair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoreDBList implements Iterable<StoreDBObject> {
  private List<StoreDBObject> list_;
  
  public StoreDBList() {
    list_ = new ArrayList<>();
  }
  
  public void add(StoreDBObject o) {
    list_.add(o);
  }
  
  @Override
  public Iterator<StoreDBObject> iterator() {
    return list_.iterator();
  }

  public boolean isEmpty() {
    return list_.isEmpty();
  }

}
