/*
 * Abstract contract for a storage backend. It reads and writes entries and their content, moves
 * entries to and from archives, deletes, and streams feeds, with no behaviour of its own beyond
 * holding its name.
 */
package jp.co.evnonix.debonair;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

/**
 * Storage backend fixed to one name at construction. Every entry and content operation is
 * addressed by a store name and an id.
 */
public abstract class LegacyStorageNode {
	String name_;

	protected LegacyStorageNode(final String name) {
		name_ = name;
	}
	
	public String getName() {
		return name_;
	}
	
	public abstract LegacyEntry readEntry(String name, String id);
	public abstract LegacyEntry readEntryWithExpired(String name, String id);
	public abstract void readContent(String name, String id, LegacyContentHandler handler);

	/**
	 * Takes an index type, keys, properties and filter of the same types that LegacyStore keeps
	 * for each store; deleteEntry takes the same set.
	 */
	public abstract void writeEntry(
			String name, LegacyEntry entry,
			String indexType,
			Collection<String> indexKeys,
			Collection<String> indexProperties,
			LegacyFeedFilter filter);
	public abstract long writeContent(String name, String id, InputStream stream, long contentLength);

	public abstract void archive(String name, String id);
	public abstract void restoreArchive(String name, String id);

	public abstract Set<String> archives();
	public abstract void deleteArchive(String archive);
	
	public abstract boolean deleteEntry(String name, String id, String indexType, Collection<String> indexKeys, Collection<String> indexProperties, LegacyFeedFilter filter);
	public abstract void deleteContent(String name, String id);
	public abstract void deleteAll();

	/**
	 * Feeds are read through a LegacyFeedStream cursor chosen by store, archive and filter.
	 */
	public abstract LegacyFeedStream getFeedStream(String name, String archive, LegacyFeedFilter filter, Collection<String> indexProperties);
	public abstract long lastModified(String name);

	public abstract Set<String> expiredEntries(final String name);
	public abstract void clearExpired(final String name);
}
