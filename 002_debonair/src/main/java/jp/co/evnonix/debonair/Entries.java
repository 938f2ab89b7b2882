/*
 * Turns entries into JSON, either one entry's data or a feed object that copies the given
 * feed-info keys and adds an "entries" array of entry data.
 */
package jp.co.evnonix.debonair;

import java.util.Collection;

import jp.co.evnonix.json.Json;
import jp.co.evnonix.leaf.ArrayLeaf;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

public class Entries {
	private Entries(){
	}

	/**
	 * @param anEntry Entry
	 * @return String
	 */
	public static String toJson(Entry anEntry) {
		// Writes the id into the entry's own data before serialising, so the entry itself is
		// changed by this call.
		anEntry.data.put("id", anEntry.id);

		return Json.toJson(anEntry.data);
	}

	/**
	 * @param anEntries
	 * @return String
	 */
	public static String toJson(Collection<Entry> anEntries) {
		return Entries.toJson(anEntries, null);
	}

	/**
	 * @param anEntries
	 * @param aFeedInfo HashLeaf
	 * @return String
	 */
	public static String toJson(Collection<Entry> anEntries, HashLeaf aFeedInfo) {
		Leaf feed = new HashLeaf();

		if (aFeedInfo != null) {
			for (String key : aFeedInfo.keySet()) {
				feed.put(key, aFeedInfo.get(key));
			}
		}

		Leaf entryInfos = feed.put("entries", new ArrayLeaf());
		for (Entry entry : anEntries) {
			// Same id copy as the single-entry form; entries are appended in collection order, and
			// a feed-info "entries" key is replaced.
			entry.data.put("id", entry.id);
			entryInfos.add(entry.data);
		}

		return Json.toJson(feed);
	}
}
