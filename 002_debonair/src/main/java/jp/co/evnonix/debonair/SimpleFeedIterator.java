/*
 * Iterator over a SimpleFeed that reads one entry ahead, so hasNext only tests the buffered entry.
 */
package jp.co.evnonix.debonair;

import java.util.Iterator;

public class SimpleFeedIterator implements Iterator<SimpleEntry> {
  
  SimpleFeed feed_;
  SimpleEntry entry_;
  
  /**
   * A store error on the first read reaches the caller.
   */
  SimpleFeedIterator(SimpleFeed feed) {
    feed_ = feed;
    try {
      entry_ = feed_.nextEntry();
    } catch (SimpleStoreException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean hasNext() {
    return entry_ != null;
  }

  /**
   * Store errors become RuntimeException because Iterator methods can't throw checked exceptions;
   * after the end this returns null.
   */
  public SimpleEntry next() {
    SimpleEntry ret = entry_;
    try {
      entry_ = feed_.nextEntry();
    } catch (SimpleStoreException e) {
      throw new RuntimeException(e);
    }
    return ret;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
  
}
