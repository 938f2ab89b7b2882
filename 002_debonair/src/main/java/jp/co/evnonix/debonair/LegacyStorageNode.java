package jp.co.evnonix.debonair;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

/**
 * Storage backend fixed to one name at construction. Every entry and content operation is
 * addressed by an archive name and an id.
 */
public abstract class LegacyStorageNode {
	String name_;

	protected LegacyStorageNode(final String name) {
		name_ = name;
	}
	
	public String getName() {
		return name_;
	}
	
	public abstract LegacyEntry readEntry(String archive, String id);
	public abstract LegacyEntry readEntryWithExpired(String archive, String id);
	public abstract void readContent(String archive, String id, LegacyContentHandler handler);

	/**
	 * Receives the store's index keys, index properties and filter with each write; deleteEntry
	 * receives the same three.
	 */
	public abstract void writeEntry(
			String archive, LegacyEntry entry,
			String id,
			Collection<String> indexKeys,
			Collection<String> indexProperties,
			LegacyFeedFilter filter);
	public abstract long writeContent(String archive, String id, InputStream stream, long contentLength);

	public abstract void archive(String archive, String id);
	public abstract void restoreArchive(String archive, String id);

	public abstract Set<String> archives();
	public abstract void deleteArchive(String archive);
	
	public abstract boolean deleteEntry(String archive, String id, String etag, Collection<String> indexKeys, Collection<String> indexProperties, LegacyFeedFilter filter);
	public abstract void deleteContent(String archive, String id);
	public abstract void deleteAll();

	public abstract LegacyFeedStream getFeedStream(String archive, String id, LegacyFeedFilter filter, Collection<String> manualIndexKeys);
	public abstract long lastModified(String archive);

	public abstract Set<String> expiredEntries(final String keyName);
	public abstract void clearExpired(final String keyName);
}
