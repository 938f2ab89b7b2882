/*
 * Holds one named queue as a LegacyStore resource prefixed db_mq_: push posts an entry, and pop
 * takes the first entry listed under the published nano-token sort, deletes it and returns it.
 */
package jp.co.evnonix.debonair.mq;

import java.io.IOException;
import java.util.Iterator;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeed;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.debonair.LegacyStore;

public class MessageQueue {
	
	String name_;
	LegacyFeedFilter filter_;
	long lastEmptyDate_ = -1;
	
	public MessageQueue(String name) {
		name_ = "db_mq_" + name;
		filter_ = new LegacyFeedFilter();
		filter_.sortProperty = "metadata.published.nanoToken";
	}

	public void push(LegacyEntry message) throws IOException {
		LegacyStore store = LegacyStore.open(name_);
		
		message.id = null;
		message.metadata.remove("published");
		
		try {
			store.post(message);
		}
		catch (IOException e) {
			// The failure is printed, then rethrown so the caller still sees it.
			e.printStackTrace();
			throw e;
		}
	}
	
	public LegacyEntry pop() {
		LegacyStore store = LegacyStore.open(name_);
		long lastModified = store.lastModified();
		// the store was empty last time and has not changed since
		if (lastEmptyDate_ > 0 && lastEmptyDate_ == lastModified) {
			return null;
		}
		LegacyEntry entry = null;
		LegacyFeed feed = store.list(filter_);
		Iterator<LegacyEntry> iterator = feed.iterator();
		if (iterator.hasNext()) {
			entry = iterator.next();
		}
		if (entry == null) {
			// Caching the modified time lets later pops skip the listing until the store changes;
			// a time of 0 or less is never treated as cached.
			lastEmptyDate_ = lastModified;
		}
		else {
			lastEmptyDate_ = -1;
			// A failed delete yields null, so an entry is returned only when this call removed it.
			if (!store.delete(entry.id)) {
				entry = null;
			}
		}
		return entry;
	}
}
