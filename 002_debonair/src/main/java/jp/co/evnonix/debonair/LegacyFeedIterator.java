/*
 * Adapts a feed to Iterator by always holding one entry fetched ahead from nextEntry. A null fetch
 * ends the iteration, and next past the end returns null.
 */
package jp.co.evnonix.debonair;

import java.util.Iterator;

public class LegacyFeedIterator implements Iterator<LegacyEntry> {
	LegacyFeed feed_;
	LegacyEntry entry_;

	LegacyFeedIterator(final LegacyFeed feed) {
		feed_ = feed;
		entry_ = feed_.nextEntry();
	}

	public boolean hasNext() {
		return entry_ != null;
	}

	public LegacyEntry next() {
		LegacyEntry ret = entry_;
		entry_ = feed_.nextEntry();
		return ret;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
