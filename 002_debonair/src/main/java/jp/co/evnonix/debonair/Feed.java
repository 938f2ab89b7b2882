/*
 * Wraps a MongoDB cursor and hands out its documents one at a time as entries through nextEntry
 * and FeedIterator. A feed built without a cursor is empty: size is 0 and nextEntry returns null.
 * Cursor errors are wrapped in StoreException.
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Iterator;

import jp.co.evnonix.lang.Throwables;

public class Feed implements Iterable<Entry> {
	private DBCursor cursor_ = null;
	private Iterator<DBObject> it_ = null;

	Feed() {
	}

	/**
	 * @param aCursor DBCursor
	 */
	Feed(DBCursor aCursor) {
		// The server cursor never times out, so close must be called to release it.
		aCursor.batchSize(100);
		aCursor.noCursorTimeout(true);

		cursor_ = aCursor;
		it_ = aCursor.iterator();
	}

	public void close() {
		if (cursor_ != null) {
			it_ = null;

			try {
				cursor_.close();
			} catch (Exception ignored) {
			}

			// After close the feed behaves as an empty one, and further close calls do nothing.
			cursor_ = null;
		}
	}

	/**
	 * @return Iterator<Entry>
	 */
	@Override
	public Iterator<Entry> iterator() {
		return new FeedIterator(this);
	}

	/**
	 * @throws StoreException
	 * @return long
	 */
	public long size() throws StoreException {
		if (cursor_ != null) {
			try {
				// count asks the server for the number of matching documents rather than counting
				// what has already been read.
				return cursor_.count();
			} catch (Exception e) {
				throw new StoreException(e);
			}
		}

		return 0;
	}

	/**
	 * @throws StoreException
	 * @return Entry
	 */
	public Entry nextEntry() throws StoreException {
		if (cursor_ != null) {
			if (it_ == null)
				return null;

			try {
				if (!it_.hasNext())
					return null;
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				throw new StoreException(e);
			}

			try {
				return MongoUtil.toEntry((BasicDBObject) it_.next());
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				throw new StoreException(e);
			}
		}

		return null;
	}
}
