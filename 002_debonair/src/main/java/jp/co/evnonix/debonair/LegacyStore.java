/*
 * Defines the store API: listing and counting entries, reading them with optional content
 * streaming, posting, updating, deleting, archiving and running commands. Convenience overloads
 * fill in a null archive, the stored or a null filter, or a content length of -1, then delegate to
 * the abstract forms. Instances come from open, which keeps one instance per configuration and
 * name in a static registry. Every caller opening the same pair therefore shares that instance's
 * index settings and stored filter. The storage path is process-wide and must be set before
 * getStoragePath is called.
 */
package jp.co.evnonix.debonair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

public abstract class LegacyStore {
	final static String DEFAULT_INDEX_TYPE = "default";

	/**
	 * Keyed by conf + '/' + name, so open("users") uses 'default/users'; entries are never removed
	 * here.
	 */
	static Map<String, LegacyStore> stores_ = new HashMap<String, LegacyStore>();

	String name_;

	/**
	 * Starts null; it is not set from DEFAULT_INDEX_TYPE here.
	 */
	String indexType_;
	/**
	 * The setters keep the caller's collection or filter itself, not a copy, so later addIndexKey
	 * or addIndexProperty calls change that caller's collection.
	 */
	Collection<String> indexKeys_ = new ArrayList<String>();
	Collection<String> indexProperties_ = new ArrayList<String>();
	LegacyFeedFilter filter_;

	private static File storagePath_;

	protected LegacyStore(final String name) {
		name_ = name;
	}

	/**
	 * Stores a 'v2' subdirectory of the given directory, so /data becomes /data/v2; nothing is
	 * created on disk here.
	 */
	public static void setStoragePath(final File storagePath) {
		storagePath_ = new File(storagePath, "v2");
	}

	/**
	 * Throws RuntimeException until setStoragePath has been called.
	 */
	static String getStoragePath() {
		if (storagePath_ == null) throw new RuntimeException("storage path is not initialized.");
		return storagePath_.getPath();
	}

	public static LegacyStore open(final String name) {
		return open(name, DEFAULT_INDEX_TYPE);
	}

	/**
	 * Creates a DefaultStore for the pair on the first request and returns that same instance
	 * afterward.
	 */
	public static LegacyStore open(final String name, final String conf) {
		String qname = conf + '/' + name;
		if (!stores_.containsKey(qname)) {
			stores_.put(qname, new DefaultStore(name, conf));
		}
		return stores_.get(qname);
	}

	public static LegacyStore open(final String name, URL url) {
		return open(name, DEFAULT_INDEX_TYPE, url);
	}

	public static LegacyStore open(final String name, final String conf, URL url) {
		return open(name, conf);
	}

	public String getName() {
		return name_;
	}

	public abstract String runAdminCommand(final String parameter);
	public abstract String runAdminCommand(final Map<String, String> parameters);
	/**
	 * Delegates with a null instance name.
	 */
	public String runCommand(final String parameter) {
		return runCommand(null, parameter);
	}
	public String runCommand(final Map<String, String> parameters) {
		return runCommand(null, parameters);
	}

	public abstract String runCommand(final String instanceName, final String parameter);
	public abstract String runCommand(final String instanceName, final Map<String, String> parameters);


	public void setIndexType(final String indexType) {
		indexType_ = indexType;
	}

	public String getIndexType() {
		return indexType_;
	}

	/**
	 * The given collection is kept as is; if it cannot be modified, addIndexKey and clearIndexKeys
	 * will throw on it.
	 */
	public void setIndexKeys(final Collection<String> indexKeys) {
		indexKeys_ = indexKeys;
	}

	public Collection<String> getIndexKeys() {
		return indexKeys_;
	}

	public void addIndexKey(final String key) {
		indexKeys_.add(key);
	}

	public void clearIndexKeys() {
		indexKeys_.clear();
	}

	public void setIndexProperties(final Collection<String> indexProperties) {
		indexProperties_ = indexProperties;
	}

	public Collection<String> getIndexProperties() {
		return indexProperties_;
	}

	public void addIndexProperty(final String name) {
		indexProperties_.add(name);
	}

	public void clearIndexProperties() {
		indexProperties_.clear();
	}

	public void setFeedFilter(final LegacyFeedFilter filter) {
		filter_ = filter;
	}

	public LegacyFeedFilter getFeedFilter() {
		return filter_;
	}

	/**
	 * Uses the stored filter, which may be null; list(archive) below passes null instead and so
	 * ignores it.
	 */
	public LegacyFeed list() {
		return list(null, filter_);
	}

	public LegacyFeed list(final LegacyFeedFilter filter) {
		return list(null, filter);
	}

	public LegacyFeed list(final String archive) {
		return list(archive, null);
	}

	public abstract LegacyFeed list(final String archive, final LegacyFeedFilter filter);
	
	public abstract long lastModified();

	public LegacyEntry get(final String id) {
		return get(id, (LegacyContentHandler)null);
	}

	/**
	 * Copies the content into out, which is not closed here; getAsGzip differs only in passing
	 * true to the handler constructor.
	 */
	public LegacyEntry get(final String id, final OutputStream out) {
		return get(id, new LegacyContentHandler(false) {
			public boolean stream(InputStream in) throws IOException {
				Streams.transfer(in, out);
				return true;
			}
		});
	}

	public LegacyEntry getAsGzip(final String id, final OutputStream out) {
		return get(id, new LegacyContentHandler(true) {
			public boolean stream(InputStream in) throws IOException {
				Streams.transfer(in, out);
				return true;
			}
		});
	}

	public abstract LegacyEntry get(final String id, LegacyContentHandler handler);

	public abstract LegacyEntry getWithExpired(final String id);

	/**
	 * Passes no content stream and a length of -1.
	 */
	public String post(final LegacyEntry entry) throws IOException {
		return post(entry, null, -1);
	}

	/**
	 * The file length is passed as contentLength, and the stream is closed in every case.
	 * Any exception is printed and rethrown.
	 */
	public String post(final LegacyEntry entry, final File content) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(content));
			return post(entry, in, content.length());
		} catch (IOException e) {
			Throwables.printStackTrace(e);
			throw e;
		} catch(Exception e) {
			// Only unchecked exceptions can reach here, so rethrowing keeps the declared
			// IOException signature.
			Throwables.printStackTrace(e);
			throw e;
		} finally {
			// Runs after post returns or throws, so the stream is closed only once post is
			// finished with it.
			Streams.close(in);
		}
	}

	public String post(final LegacyEntry entry, final InputStream content) throws IOException {
		return post(entry, content, -1);
	}

	public String post(final InputStream content, final long contentLength) throws IOException {
		return post(new LegacyEntry(), content, contentLength);
	}

	public String post(final File content) throws IOException {
		return post(new LegacyEntry(), content);
	}

	public abstract String post(final LegacyEntry entry, final InputStream content, final long contentLength) throws IOException;


	public void put(final LegacyEntry entry) throws IOException {
		put(entry, null, -1);
	}

	/**
	 * Same handling as the File form of post.
	 */
	public void put(final LegacyEntry entry, final File content) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(content));
			put(entry, in, content.length());
		} catch (IOException e) {
			Throwables.printStackTrace(e);
			throw e;
		} catch (Exception e) {
			Throwables.printStackTrace(e);
			throw e;
		} finally {
			Streams.close(in);
		}
	}

	public void put(final LegacyEntry entry, final InputStream content) throws IOException {
		put(entry, content, -1);
	}

	/**
	 * Loads the stored entry by id and passes that entry along with the new content.
	 */
	public void put(final String id, final InputStream content, final long contentLength) throws IOException {
		put(get(id), content, contentLength);
	}

	public abstract void put(final LegacyEntry entry, final InputStream content, final long contentLength) throws IOException;
	public abstract void putWithExpired(final LegacyEntry entry) throws IOException;

	public abstract boolean delete(final String id);

	public abstract boolean delete(final LegacyFeedFilter filter);

	public abstract boolean delete(final String archive, final LegacyFeedFilter filter);

	public abstract void deleteContent(final String id);

	public abstract void deleteAll();

	public abstract boolean exists(final String id);

	public abstract void archive(final String id) throws IOException;
	public abstract void archive(final String archive, final LegacyEntry entry, final InputStream in) throws IOException;

	public abstract void restoreArchive(final String id) throws IOException;

	public abstract List<String> archives();

	public abstract void deleteArchive(final String archive);

	public abstract void cleanup();

	/**
	 * Counts with the stored filter; count(archive) passes null and so ignores it.
	 */
	public long count() {
		return count(null, filter_);
	}

	public long count(final LegacyFeedFilter filter) {
		return count(null, filter);
	}

	public long count(final String archive) {
		return count(archive, null);
	}

	public abstract long count(final String archive, final LegacyFeedFilter filter);
}
