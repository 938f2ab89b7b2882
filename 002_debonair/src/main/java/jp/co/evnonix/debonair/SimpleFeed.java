/*
 * Wraps a MongoDB cursor as a stream of SimpleEntry objects: nextEntry reads one document at a
 * time and converts it, and every iterator() draws from the same cursor, so two iterators share
 * one position. With no cursor or after close, the feed is empty.
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Iterator;

import jp.co.evnonix.lang.Throwables;

public class SimpleFeed implements Iterable<SimpleEntry> {
  
  private DBCursor cursor_ = null;
  private Iterator<DBObject> it_ = null;
  
  SimpleFeed() {
  }
  
  SimpleFeed(DBCursor cursor) {
    // Options are set before iterator() is taken from the cursor; with no-timeout the server does
    // not time out an idle cursor, so close() should be called when done.
    cursor.batchSize(100);
    cursor.addOption(Bytes.QUERYOPTION_NOTIMEOUT);
    cursor_ = cursor;
    it_ = cursor.iterator();
  }
  
  public void close() {
    // A second call does nothing, and errors from closing the cursor are ignored.
    if (cursor_ != null) {
      it_ = null;
      try {
        cursor_.close();
      } catch (Exception e) {
      } finally {
        cursor_ = null;
      }
    }
  }
  
  public Iterator<SimpleEntry> iterator() {
    return new SimpleFeedIterator(this);
  }
  
  public long size() throws SimpleStoreException {
    if (cursor_ != null) {
      try {
        return cursor_.count();
      } catch (Exception e) {
        throw new SimpleStoreException(e);
      }
    }
    return 0L;
  }
  
  /**
   * Returns null at the end or when closed; driver errors are wrapped in SimpleStoreException.
   */
  public SimpleEntry nextEntry() throws SimpleStoreException {
    if (cursor_ == null) {
      return null;
    } else if (it_ == null) {
      return null;
    }
    try {
      if (!it_.hasNext()) {
        return null;
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      throw new SimpleStoreException(e);
    }
    try {
      return SimpleMongoUtil.toEntry((BasicDBObject)it_.next());
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      throw new SimpleStoreException(e);
    }
  }
  
}
