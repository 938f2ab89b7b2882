/*
 * Stores entries for a named resource in MongoDB, keeping a current database plus per-month
 * archive databases, with an optional content stream per entry. The server connection is one
 * static client shared by every instance; the first instance to be built opens it and loads hook
 * settings from a configuration file. Reads, updates and deletes look in the current database
 * first and then in the archives, newest month first. Each document keeps its payload under
 * "data", and the string "id" is the lookup key. Registered hooks are told about each read, post,
 * update and delete. Separate "native" methods work on raw documents keyed by "_id".
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.BulkWriteOperation;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketReadException;
import com.mongodb.QueryBuilder;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCursor;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.mongodb.util.JSON;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.io.Files;
import jp.co.evnonix.json.Json;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.text.EL;
import jp.co.evnonix.util.DateTimes;
import jp.co.evnonix.util.Environment;

public class SimpleMongoStore extends SimpleStore {
	/**
	 * Shared by all instances and guarded by LOCK when it is created or closed; null means no
	 * connection, and every database accessor then throws.
	 */
	private static MongoClient mongo_ = null;

	/**
	 * Hook lists keyed by store name, so instances with the same name share one list; entries are
	 * created lazily by getHooks(String).
	 */
	private static Map<String, List<SimpleStoreHook>> hooks_ = Collections.synchronizedMap(new HashMap<String, List<SimpleStoreHook>>());

	/**
	 * Serialises client setup and teardown and the id counter in newId, across all instances.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Suffix appended to generated ids; newId cycles it through 0 to 99, so ids made in the same
	 * millisecond on the same thread differ by up to 100 values.
	 */
	private int idToken_ = 0;

	private static final int VERSION_MAJOR = 3;

	private static final int VERSION_MINOR = 0;

	/**
	 * A 10-second connect timeout; writes wait for the server to acknowledge them.
	 */
	private static final MongoClientOptions MONGO_OPTIONS = MongoClientOptions.builder().connectTimeout(10000).writeConcern(WriteConcern.ACKNOWLEDGED).build();

	/**
	 * Archive databases are named ARCHIVE_PREFIX + archive key + "-" + store name; archives()
	 * parses names in this form back apart.
	 */
	private static final String ARCHIVE_PREFIX = "archive-";

	protected SimpleMongoStore(String name, String conf) {
		super(name);
		setup(conf);
	}

	/**
	 * Only the first call, while mongo_ is null, loads the configuration and connects, so conf
	 * passed to later instances is ignored. If the client cannot be built, or the admin stats
	 * probe in isAvailable fails, the client is dropped and stays null. The constructor does not
	 * throw in that case; later operations throw SimpleStoreException instead.
	 */
	private void setup(String conf) {
		synchronized (LOCK) {
			if (mongo_ == null) {
				Environment env = new Environment();
				loadConfFile(env.getConfPrivateDir(), conf);
				String host = getMongoHost();
				int port = getMongoPort();
				try {
					mongo_ = new MongoClient(new ServerAddress(host, port), MONGO_OPTIONS);
				} catch (MongoException me) {
					Throwables.printStackTrace(me);
					return;
				} catch (Exception e) {
					Throwables.printStackTrace(e);
					return;
				}
				if (!isAvailable()) {
					closeMongo();
					return;
				}
			}
		}
	}

	/**
	 * Builds the version string from the constants as major.minor.0, which is "3.0.0" with the
	 * current values.
	 */
	static String getMinimumSupportedVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append(VERSION_MAJOR);
		sb.append(".");
		sb.append(VERSION_MINOR);
		sb.append(".");
		sb.append("0");
		return sb.toString();
	}

	/**
	 * Runs a one-key command such as {parameter: 1} against the admin database and returns the
	 * reply as JSON; any failure is wrapped in SimpleStoreException.
	 */
	public String runAdminCommand(String parameter) throws SimpleStoreException {
		BasicDBObject command = new BasicDBObject(parameter, 1);
		try {
			CommandResult result = getAdminDB().command(command);
			return JSON.serialize(result);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * Same as the string form, but the map becomes the whole command document. A socket read
	 * failure yields an empty string instead of an exception.
	 */
	public String runAdminCommand(Map<String, Object> parameters) throws SimpleStoreException {
		BasicDBObject commands = new BasicDBObject(parameters);
		try {
			CommandResult result = getAdminDB().command(commands);
			return JSON.serialize(result);
		} catch (MongoSocketReadException mse) {
			return "";
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * Runs the command against the current database, or against an archive database when archive
	 * is non-empty.
	 */
	public String runCommand(String archive, String parameter) throws SimpleStoreException {
		BasicDBObject command = new BasicDBObject(parameter, 1);
		try {
			CommandResult result = getDB(archive).command(command);
			return JSON.serialize(result);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	public String runCommand(String archive, Map<String, Object> parameters) throws SimpleStoreException {
		BasicDBObject commands = new BasicDBObject(parameters);
		try {
			CommandResult result = getDB(archive).command(commands);
			return JSON.serialize(result);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	// ---------------------------------------------------------
	// File
	// ---------------------------------------------------------
	private File getContentFile(DB db, String id) throws SimpleStoreException {
		try {
			File contentsDir = getContentsPath();
			File resourceDir = new File(contentsDir, db.getName());
			return new File(resourceDir, id);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * Closes the shared client for every instance, not just this one.
	 */
	protected void close() {
		synchronized (LOCK) {
			closeMongo();
		}
	}

	/**
	 * mongo_ is cleared in finally, so a failing close still leaves the store marked unavailable.
	 */
	private void closeMongo() {
		if (mongo_ == null) return;
		try {
			mongo_.close();
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		} finally {
			mongo_ = null;
		}
	}

	/**
	 * Reads <path>/jp.co.evnonix.debonair.Store/<conf>.js. A missing or unreadable file is only
	 * printed and no hooks are set up. A null or empty conf skips loading entirely.
	 */
	protected void loadConfFile(File path, String conf) {
		if (conf == null || conf.equals("")) return;
		Leaf json = null;
		try {
			json = Json.loadJsonFromFile(Files.makePath(path, "jp.co.evnonix.debonair.Store", conf + ".js"));
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}
		if (json == null) return;
		setupHooks(json.get("resource"));
	}

	private boolean check() {
		return (mongo_ != null);
	}

	/**
	 * Probes the server by fetching admin database stats; any failure, including a closed client,
	 * reports false rather than throwing.
	 */
	public boolean isAvailable() {
		if (!check()) return false;
		try {
			getAdminDB().getStats();
			return true;
		} catch (MongoException me) {
			return false;
		} catch (IllegalStateException ise) {
			return false;
		} catch (SimpleStoreException sse) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns dbStats of the current database as strings. Errors are printed and swallowed, so the
	 * caller may get an empty map.
	 */
	public Map<String, String> getStatus() throws SimpleStoreException {
		Map<String, String> status = new HashMap<String, String>();
		try {
			CommandResult result = getDB().command(new BasicDBObject("dbStats", 1));
			if (result != null) {
				for (Map.Entry<String, Object> entry : result.entrySet()) {
					status.put(entry.getKey(), entry.getValue().toString());
				}
			}
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}
		return status;
	}

	private DB getAdminDB() throws SimpleStoreException {
		if (!check()) throw new SimpleStoreException();
		try {
			return mongo_.getDB("admin");
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	private DB getDB() throws SimpleStoreException {
		return getDB(null);
	}

	/**
	 * A null or empty archive selects the database named after the store; otherwise, e.g. archive
	 * "A" for store "s", it selects "archive-A-s".
	 */
	private DB getDB(String archive) throws SimpleStoreException {
		if (!check()) throw new SimpleStoreException();
		String name = getName();
		if (archive != null && !archive.equals("")) {
			name = ARCHIVE_PREFIX + archive + "-" + name;
		}
		try {
			return mongo_.getDB(name);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * All entries of a database live in its single "data" collection.
	 */
	private DBCollection getDBCollection(String archive) throws SimpleStoreException {
		try {
			return getDB(archive).getCollection("data");
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	private BasicDBObject getObject(String id) throws SimpleStoreException {
		return getObject(null, id);
	}

	/**
	 * Looks up the entry whose "id" field matches and returns the first hit, or null; the cursor
	 * is closed in every case.
	 */
	private BasicDBObject getObject(String archive, String id) throws SimpleStoreException {
		BasicDBObject query = new BasicDBObject("id", id);
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(archive).find(query).limit(1);
			if (cursor.hasNext()) return (BasicDBObject) cursor.next();
			return null;
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	private void save(SimpleEntry entry) throws SimpleStoreException {
		save(null, entry, null);
	}

	private void save(SimpleEntry entry, BasicDBObject o) throws SimpleStoreException {
		save(null, entry, o);
	}

	private void save(String archive, SimpleEntry entry) throws SimpleStoreException {
		save(archive, entry, null);
	}

	/**
	 * When an existing document is given, its _id is reused so the collection save replaces that
	 * document instead of inserting a second one with the same "id".
	 */
	private void save(String archive, SimpleEntry entry, BasicDBObject o) throws SimpleStoreException {
		if (o == null) save(archive, SimpleMongoUtil.toObject(entry, null));
		else save(archive, SimpleMongoUtil.toObject(entry, o.getObjectId("_id")));
	}

	/**
	 * DBCollection.save inserts when the object has no _id and replaces the stored document when
	 * it has one.
	 */
	private void save(String archive, BasicDBObject o) throws SimpleStoreException {
		try {
			getDBCollection(archive).save(o);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	private boolean deleteObject(BasicDBObject o) throws SimpleStoreException {
		return deleteObject(null, o);
	}

	/**
	 * Adds "$isolated" to the caller's object before using it as the removal query, so the object
	 * passed in is changed. Returns true when at least one document was removed.
	 */
	private boolean deleteObject(String archive, BasicDBObject o) throws SimpleStoreException {
		DBCollection c = getDBCollection(archive);
		o.put("$isolated", true);
		try {
			return (c.remove(o).getN() > 0);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * Removes every document with this "id" in the chosen database; true means one or more went.
	 */
	private boolean deleteObject(String archive, String id) throws SimpleStoreException {
		DBCollection c = getDBCollection(archive);
		DBObject query = BasicDBObjectBuilder.start().add("id", id).add("$isolated", true).get();
		try {
			return (c.remove(query).getN() > 0);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	private void getContents(String id, SimpleContentHandler contentHandler) throws SimpleStoreException {
		getContents(null, id, contentHandler);
	}

	/**
	 * Does nothing unless content is enabled for this store name. A file on disk wins; otherwise
	 * the default GridFS bucket is tried, then the gzip-compressed "content" bucket. A missing
	 * entry in both buckets returns quietly without calling the handler. Reader errors from the
	 * disk path are rewrapped as SimpleStoreException.
	 */
	private void getContents(String archive, String id, SimpleContentHandler contentHandler) throws SimpleStoreException {
		if (contentHandler == null) return;
		if (!enableContentsResourceNames_.contains(getName())) return;
		DB db = getDB(archive);
		File contentFile = getContentFile(db, id);
		if (contentFile.exists()) {
			// The reader runs synchronously in execute(); throwError then rethrows anything it
			// captured.
			SimpleMongoContentReader m = new SimpleMongoContentReader(null, null, contentFile, contentHandler);
			m.execute();
			try {
				m.throwError();
			} catch (Throwable e) {
				throw new SimpleStoreException(new Exception(e));
			}
		} else {
			try {
				InputStream in = null;
				GridFS fs = new GridFS(db);
				GridFSDBFile file = fs.findOne(id);
				if (file == null) {
					// fall back to the gzip-compressed "content" bucket
					fs = new GridFS(db, "content");
					file = fs.findOne(id);
					if (file == null) return;
					in = new BufferedInputStream(new GZIPInputStream(file.getInputStream()));
				} else {
					in = file.getInputStream();
				}
				contentHandler.stream(in);
			} catch (IOException ioe) {
				throw new SimpleStoreException(ioe);
			} catch (MongoException me) {
				throw new SimpleStoreException(me);
			}
		}
	}

	/**
	 * Content is written only to the default GridFS bucket, never to disk or the "content" bucket.
	 */
	private void saveContents(SimpleEntry entry, InputStream content) throws SimpleStoreException {
		saveContents(null, entry, content);
	}

	/**
	 * Any earlier file with this id is removed first, so one id maps to at most one stored file;
	 * the createFile flag asks GridFS to close the stream once it has been read.
	 */
	private void saveContents(String archive, SimpleEntry entry, InputStream content) throws SimpleStoreException {
		if (content == null) return;
		if (!enableContentsResourceNames_.contains(getName())) return;
		DB db = getDB(archive);
		try {
			GridFS fs = new GridFS(db);
			fs.remove(entry.id);
			GridFSInputFile file = fs.createFile(content, entry.id, true);
			file.save();
		} catch (MongoException me) {
			throw new SimpleStoreException(me);
		}
	}

	private void deleteContents(String id) throws SimpleStoreException {
		deleteContents(null, id);
	}

	/**
	 * Removes content only from the default GridFS bucket; disk files and the compressed bucket
	 * are left as they are.
	 */
	private void deleteContents(String archive, String id) throws SimpleStoreException {
		if (!enableContentsResourceNames_.contains(getName())) return;
		DB db = getDB(archive);
		try {
			GridFS fs = new GridFS(db);
			fs.remove(id);
		} catch (MongoException me) {
			throw new SimpleStoreException(me);
		}
	}

	/**
	 * Projects only "id" and removes the content of each matching entry. It must run before the
	 * matching documents are removed, because their ids come from those documents.
	 */
	private void deleteContents(String archive, BasicDBObject query) throws SimpleStoreException {
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(archive).find(query, new BasicDBObject("id", true));
			while (cursor.hasNext()) {
				deleteContents(archive, (String)cursor.next().get("id"));
			}
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Strips keys starting with "#", "$", "java$", "date.", "time." or "log." from the entry's
	 * properties in place. Iterator.remove is used so the key set can be changed while it is
	 * walked.
	 */
	private static void rebuildProperties(SimpleEntry entry) {
		Leaf properties = entry.properties;
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (
				key.startsWith("#") ||
				key.startsWith("$") ||
				key.startsWith("java$") ||
				key.startsWith("date.") ||
				key.startsWith("time.") ||
				key.startsWith("log.")
			) it.remove();
		}
	}

	private boolean existsObject(String id) throws SimpleStoreException {
		BasicDBObject o = getObject(id);
		if (o == null) return false;
		return !isExpired(o);
	}

	/**
	 * The first archive, newest first, that holds the id decides the answer; older archives are
	 * not checked once a copy is found.
	 */
	private boolean existsArchiveObject(String id) throws SimpleStoreException {
		for (String archive : archives()) {
			BasicDBObject o = getObject(archive, id);
			if (o == null) continue;
			return !isExpired(o);
		}
		return false;
	}

	/**
	 * A negative expiration means none is set. For example, -1 is never expired, and 0 counts as
	 * expired once the clock is past zero.
	 */
	private static boolean isExpired(long exp) {
		return ((0 <= exp) && (exp < System.currentTimeMillis()));
	}

	private static boolean isExpired(SimpleEntry entry) {
		long exp = entry.metadata.getAsLong("expiration", -1);
		return isExpired(exp);
	}

	private static boolean isExpired(BasicDBObject o) {
		return isExpired(SimpleMongoUtil.getExpiration(o));
	}

	/**
	 * Matches documents with no expiration or one at or after the current time.
	 */
	private static BasicDBObject getExpirationQuery() {
		return (BasicDBObject) QueryBuilder.start().or(
			QueryBuilder.start("data.metadata.expiration").exists(false).get(),
			QueryBuilder.start("data.metadata.expiration").greaterThanEquals(System.currentTimeMillis()).get()
		).get();
	}

	/**
	 * Merges the expiration clause into the filter query key by key, so a top-level key of the
	 * same name already in the filter query is replaced.
	 */
	private static BasicDBObject getQuery(SimpleFeedFilter filter) {
		BasicDBObject expQuery = getExpirationQuery();
		SimpleMongoQueryBuilder builder = new SimpleMongoQueryBuilder("data.property.", filter.filters_, filter.priority);
		BasicDBObject query = builder.get();
		for (String key : expQuery.keySet()) {
			query.put(key, expQuery.get(key));
		}
		return query;
	}

	/**
	 * With no filter, returns a feed of all unexpired documents. With a filter, it applies a field
	 * projection, index hints, skip and limit (only when 0 or more), and a sort. Any driver error
	 * is wrapped in SimpleStoreException.
	 */
	public SimpleFeed list(String archive, SimpleFeedFilter filter) throws SimpleStoreException {
		try {
			DBCollection collection = getDBCollection(archive);
			if (filter == null) {
				BasicDBObject expQuery = getExpirationQuery();
				DBCursor cursor = collection.find(expQuery);
				return new SimpleFeed(cursor);
			} else {
				BasicDBObject query = getQuery(filter);
				String sortProperty = filter.sortProperty;
				// Sort keys are encoded like stored property keys, except "$natural", which the
				// server understands as insertion order and is passed through raw.
				if (!sortProperty.equals("") && !sortProperty.equals("$natural")) sortProperty = SimpleMongoUtil.encodeKey(sortProperty);
				DBCursor cursor = null;
				// idFieldOnly takes priority: it returns only "id" and suppresses "_id", and the
				// other projection maps are then ignored.
				if (filter.idFieldOnly || !filter.fields.isEmpty() || !filter.metadataFields.isEmpty() || !filter.propertyFields.isEmpty()) {
					BasicDBObject fields = new BasicDBObject();
					if (filter.idFieldOnly) {
						fields.put("_id", false);
						fields.put("id", true);
					} else {
						for (String key : filter.fields.keySet()) {
							// true includes the field and false excludes it. Keys are prefixed to
							// match the nested layout, e.g. metadata key "k" becomes
							// "data.metadata.<encoded k>".
							fields.put("data." + SimpleMongoUtil.encodeKey(key), (filter.fields.get(key) ? 1: 0));
						}
						for (String key : filter.metadataFields.keySet()) {
							fields.put("data.metadata." + SimpleMongoUtil.encodeKey(key), (filter.metadataFields.get(key) ? 1 : 0));
						}
						for (String key : filter.propertyFields.keySet()) {
							fields.put("data.property." + SimpleMongoUtil.encodeKey(key), (filter.propertyFields.get(key) ? 1 : 0));
						}
					}
					cursor = collection.find(query, fields);
				} else {
					cursor = collection.find(query);
				}
				if (!filter.hints.isEmpty()) {
					BasicDBObject hint = new BasicDBObject();
					for (String key : filter.hints) {
						hint.put("data.property." + SimpleMongoUtil.encodeKey(key), 1);
					}
					cursor = cursor.hint(hint);
				}
				if (filter.startIndex >= 0) cursor.skip(filter.startIndex);
				if (filter.numberOfItems >= 0) cursor.limit(filter.numberOfItems);
				if (!sortProperty.equals("")) {
					String key = sortProperty;
					if (!sortProperty.equals("$natural")) key = "data.property." + key;
					// Ascending unless reverseSort is set; "$natural" sorts on its own, while
					// property keys are sorted under "data.property.".
					cursor.sort(new BasicDBObject(key, (!filter.reverseSort ? 1 : -1)));
				}
				return new SimpleFeed(cursor);
			}
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	public long lastModified() throws SimpleStoreException {
		return 0;
	}

	// ---------------------------------------------------------
	// get
	// ---------------------------------------------------------
	public SimpleEntry get(String id, SimpleContentHandler contentHandler) throws SimpleStoreException {
		return get(id, contentHandler, false);
	}

	public SimpleEntry getWithExpired(String id) throws SimpleStoreException {
		return get(id, null, true);
	}

	/**
	 * Looks in the current database first and falls back to the archives. An expired entry still
	 * fires noticeReading but returns null unless skipExpired is true. Content is streamed for
	 * live entries found in the current database. For archived entries, getArchiveEntry streams
	 * content before the expiry check, so the handler may already have been called when null comes
	 * back.
	 */
	public SimpleEntry get(String id, SimpleContentHandler contentHandler, boolean skipExpired) throws SimpleStoreException {
		SimpleEntry entry = null;
		BasicDBObject o = getObject(id);
		if (o == null) {
			entry = getArchiveEntry(id, contentHandler);
			if (entry == null) {
				return null;
			} else {
				if (!skipExpired && isExpired(entry)) {
					noticeReading(entry);
					return null;
				}
			}
		} else {
			entry = SimpleMongoUtil.toEntry(o);
			if (!skipExpired && isExpired(entry)) {
				noticeReading(entry);
				return null;
			}
			getContents(entry.id, contentHandler);
		}
		noticeReading(entry);
		return entry;
	}

	/**
	 * Streams content from the first archive, newest first, that holds the id, then converts its
	 * document.
	 */
	private SimpleEntry getArchiveEntry(String id, SimpleContentHandler contentHandler) throws SimpleStoreException {
		for (String archive : archives()) {
			BasicDBObject o = getObject(archive, id);
			if (o == null) continue;
			getContents(archive, id, contentHandler);
			return SimpleMongoUtil.toEntry(o);
		}
		return null;
	}

	// ---------------------------------------------------------
	// post
	// ---------------------------------------------------------
	public String post(SimpleEntry entry, InputStream content, long contentLength) throws SimpleStoreException {
		if (entry.id == null || entry.id.equals("")) {
			entry.id = newId(entry.getMetadata("id.format"));
		}
		delete(entry.id);
		noticePosting(entry);
		rebuildProperties(entry);
		saveContents(entry, content);
		save(entry);
		noticePosted(entry);
		return entry.id;
	}

	// ---------------------------------------------------------
	// put
	// ---------------------------------------------------------
	public void put(SimpleEntry entry, InputStream content, long contentLength) throws SimpleStoreException {
		put(entry, content, contentLength, false);
	}

	public void putWithExpired(SimpleEntry entry) throws SimpleStoreException {
		put(entry, null, -1, true);
	}

	/**
	 * Updates where the entry already lives: the current database first, then the newest archive
	 * holding it, otherwise it is stored as new in the current database. An expired target is left
	 * unchanged but noticeUpdated still fires, unless skipExpired is set. Content is replaced only
	 * when a stream is given.
	 */
	protected void put(SimpleEntry entry, InputStream content, long contentLength, boolean skipExpired) throws SimpleStoreException {
		BasicDBObject object = getObject(entry.id);
		noticeUpdating(entry);
		rebuildProperties(entry);
		if (content != null) {
			if (object != null) {
				if (!skipExpired) {
					if (isExpired(object)) {
						noticeUpdated(entry);
						return;
					}
				}
				saveContents(entry, content);
				save(entry, object);
				noticeUpdated(entry);
				return;
			} else {
				for (String archive : archives()) {
					BasicDBObject o = getObject(archive, entry.id);
					if (o != null) {
						if (!skipExpired) {
							if (isExpired(o)) {
								noticeUpdated(entry);
								return;
							}
						}
						saveContents(archive, entry, content);
						save(archive, entry, o);
						noticeUpdated(entry);
						return;
					}
				}
				saveContents(entry, content);
				save(entry);
				noticeUpdated(entry);
				return;
			}
		} else {
			if (object != null) {
				if (!skipExpired) {
					if (isExpired(object)) {
						noticeUpdated(entry);
						return;
					}
				}
				save(entry, object);
				noticeUpdated(entry);
				return;
			} else {
				for (String archive : archives()) {
					BasicDBObject o = getObject(archive, entry.id);
					if (o != null) {
						if (!skipExpired) {
							if (isExpired(o)) {
								noticeUpdated(entry);
								return;
							}
						}
						save(archive, entry, o);
						noticeUpdated(entry);
						return;
					}
				}
				save(entry);
				noticeUpdated(entry);
			}
		}
	}

	// ---------------------------------------------------------
	// delete
	// ---------------------------------------------------------
	public boolean delete(String id) throws SimpleStoreException {
		noticeDeleting(id);
		if (deleteObject(null, id)) {
			deleteContents(id);
			noticeDeleted(id);
			return true;
		}
		for (String archive : archives()) {
			if (deleteObject(archive, id)) {
				deleteContents(archive, id);
				noticeDeleted(id);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes from one database only, with separate switches for the before-hook, the after-hook
	 * and content removal.
	 */
	public boolean delete(String archive, String id, boolean deleting, boolean deleted, boolean contents) throws SimpleStoreException {
		if (deleting) noticeDeleting(id);
		if (deleteObject(archive, id)) {
			if (contents) deleteContents(archive, id);
			if (deleted) noticeDeleted(id);
			return true;
		}
		return false;
	}

	public boolean delete(SimpleFeedFilter filter) throws SimpleStoreException {
		return delete(null, filter);
	}

	/**
	 * Only unexpired entries match, because getQuery adds the expiration clause; their content is
	 * removed before the documents.
	 */
	public boolean delete(String archive, SimpleFeedFilter filter) throws SimpleStoreException {
		BasicDBObject query = getQuery(filter);
		deleteContents(archive, query);
		return remove(archive, query);
	}

	private boolean remove(String archive, BasicDBObject query) throws SimpleStoreException {
		try {
			return (getDBCollection(archive).remove(query).getN() > 0);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	public void deleteContent(String id) throws SimpleStoreException {
		// archives(true) includes "", so content is removed from the current database as well as
		// every archive.
		for (String archive : archives(true)) {
			deleteContents(archive, id);
		}
	}

	/**
	 * Drops the current database and each enabled archive database whole, GridFS content included;
	 * disk content files are not touched.
	 */
	public void deleteAll() throws SimpleStoreException {
		try {
			for (String archive : archives(true)) {
				DB db = getDB(archive);
				db.dropDatabase();
			}
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	// ---------------------------------------------------------
	// exists
	// ---------------------------------------------------------
	public boolean exists(String id) throws SimpleStoreException {
		return (existsObject(id) || existsArchiveObject(id));
	}

	// ---------------------------------------------------------
	// archive
	// ---------------------------------------------------------
	public void archive(String id) throws SimpleStoreException {
		final BasicDBObject o = getObject(id);
		if (o == null) return;
		final String archive = DateTimes.format("yyyyMM");
		final SimpleEntry entry = SimpleMongoUtil.toEntry(o);
		entry.setMetadata("archive", archive);
		save(archive, entry);
		deleteObject(o);
		getContents(id, new SimpleContentHandler() {
			public boolean stream(InputStream in) throws IOException {
				try {
					saveContents(archive, entry, in);
					return true;
				} catch (SimpleStoreException e) {
					throw new IOException(e);
				}
			}
		});
		deleteContents(id);
	}

	/**
	 * Writes the entry straight into the named archive and does not touch the current database.
	 */
	public void archive(String archiveId, SimpleEntry entry, InputStream content) throws SimpleStoreException {
		entry.setMetadata("archive", archiveId);
		save(archiveId, entry);
		saveContents(archiveId, entry, content);
	}

	/**
	 * Restores from the newest archive holding the id. Content is copied to the current database
	 * before the archive copy is removed, and the archive document is removed last; break stops at
	 * that one archive.
	 */
	public void restoreArchive(String id) throws SimpleStoreException {
		for (final String archive : archives()) {
			BasicDBObject o = getObject(archive, id);
			if (o == null) continue;
			final SimpleEntry entry = SimpleMongoUtil.toEntry(o);
			entry.metadata.remove("archive");
			getContents(archive, id, new SimpleContentHandler() {
				public boolean stream(InputStream in) throws IOException {
					try {
						saveContents(entry, in);
						return true;
					} catch (SimpleStoreException e) {
						throw new IOException(e);
					}
				}
			});
			deleteContents(archive, id);
			save(entry);
			deleteObject(archive, o);
			break;
		}
	}

	/**
	 * @param hasDefault 空文字列のアーカイブもアーカイブに含める場合
	 **/
	public List<String> archives(boolean hasDefault) {
		List<String> archives = null;
		if (hasDefault) {
			archives = new ArrayList<String>();
			archives.add("");
			archives.addAll(archives());
		} else {
			archives = archives();
		}
		return archives;
	}

	/**
	 * Returns an empty list unless archiving is enabled for this store name and a client exists.
	 * Keys come out sorted in descending order, so yyyyMM keys run newest first.
	 */
	public List<String> archives() {
		List<String> archives = new ArrayList<String>();
		if (!enableArchiveResourceNames_.contains(getName())) return archives;
		if (!check()) return archives;
		// database names look like "archive-yyyyMM-<name>"
		for (String databaseName : getDatabaseNames()) {
			if (!databaseName.startsWith(ARCHIVE_PREFIX)) continue;
			// The name starts after the prefix (8 chars), the 6-char key and "-". For example,
			// "archive-" + "abcdef" + "-notes" gives name "notes" and key "abcdef".
			String name = databaseName.substring(ARCHIVE_PREFIX.length() + 7);
			if (!enableArchiveResourceNames_.contains(name)) continue;
			String archive = databaseName.substring(ARCHIVE_PREFIX.length(), ARCHIVE_PREFIX.length() + 6);
			// Several enabled stores can share a month key; each key is kept once.
			if (archives.contains(archive)) continue;
			archives.add(archive);
		}
		Collections.sort(archives, (o1, o2) -> o2.compareTo(o1));
		return archives;
	}

	/**
	 * Checks the cached database-name list, so a database created after the cache was filled is
	 * not seen here.
	 */
	public boolean existsArchive(String archive) {
		for (String databaseName : getDatabaseNames()) {
			if (databaseName.equals(ARCHIVE_PREFIX + archive + "-" + getName())) {
				return true;
			}
		}
		return false;
	}

	public void deleteArchive(String archive) throws SimpleStoreException {
		try {
			DB db = getDB(archive);
			db.dropDatabase();
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	// ---------------------------------------------------------
	// maintenance
	// ---------------------------------------------------------
	public void cleanup() throws SimpleStoreException {
		// Matches entries whose expiration is set (0 or more) and already past.
		BasicDBObject query = (BasicDBObject) QueryBuilder.start("data.metadata.expiration").greaterThanEquals(0).lessThan(System.currentTimeMillis()).get();
		// For each database, current first, it notifies and removes content for each expired id
		// and then removes the matching documents. A failure while scanning is printed, and the
		// document removal for that database still runs.
		for (String archive : archives(true)) {
			DBCursor cursor = null;
			try {
				cursor = getDBCollection(archive).find(query, new BasicDBObject("id", true));
				try {
					while (cursor.hasNext()) {
						String id = (String)cursor.next().get("id");
						noticeDeleting(id);
						deleteContents(archive, id);
					}
				} catch (Exception e) {
					throw new SimpleStoreException(e);
				}
			} catch (Throwable t) {
				Throwables.printStackTrace(t);
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			deleteObject(archive, query);
		}
	}

	// ---------------------------------------------------------
	// repair
	// ---------------------------------------------------------
	public void repair() throws SimpleStoreException {
		for (String archive : archives(true)) {
			repairDatabase(archive);
		}
	}

	/**
	 * Keeps the cloned files if the repair fails.
	 */
	private static final DBObject REPAIR_COMMAND = BasicDBObjectBuilder.start().add("repairDatabase", 1).add("preserveClonedFilesOnFailure", true).get();

	private void repairDatabase(String archive) throws SimpleStoreException {
		try {
			getDB(archive).command(REPAIR_COMMAND);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	// ---------------------------------------------------------
	// count
	// ---------------------------------------------------------
	public long count(String archive, SimpleFeedFilter filter) throws SimpleStoreException {
		if (filter == null) {
			BasicDBObject expiredQuery = new BasicDBObject();
			expiredQuery.put("data.metadata.expiration", new BasicDBObject("$lt", System.currentTimeMillis()));
			return count(archive, new BasicDBObject(), null) - count(archive, expiredQuery, null);
		} else {
			SimpleMongoQueryBuilder builder = new SimpleMongoQueryBuilder("data.property.", filter.filters_, filter.priority);
			BasicDBObject query = builder.get();
			BasicDBObject expiredQuery = new BasicDBObject(query);
			expiredQuery.put("data.metadata.expiration", new BasicDBObject("$lt", System.currentTimeMillis()));
			BasicDBObject hint = null;
			if (!filter.hints.isEmpty()) {
				hint = new BasicDBObject();
				for (String key : filter.hints) {
					hint.put("data.property." + SimpleMongoUtil.encodeKey(key), 1);
				}
			}
			return count(archive, query, hint) - count(archive, expiredQuery, null);
		}
	}

	/**
	 * The cursor count ignores any skip or limit; the cursor is closed in every case.
	 */
	private long count(String archive, BasicDBObject query, BasicDBObject hint) throws SimpleStoreException {
		DBCursor cursor = null;
		try {
			DBCollection collection = getDBCollection(archive);
			cursor = (hint != null ? collection.find(query).hint(hint) : collection.find(query));
			return cursor.count();
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// ---------------------------------------------------------
	// index
	// ---------------------------------------------------------
	public Map<String, Boolean> getIndexes(String archive) throws SimpleStoreException {
		Map<String, Boolean> indexes = new TreeMap<String, Boolean>();
		List<DBObject> info = null;
		DBCollection collection = getDBCollection(archive);
		try {
			info = collection.getIndexInfo();
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
		if (info == null) return indexes;
		for (DBObject o : info) {
			BasicDBObject keys = (BasicDBObject) o.get("key");
			if (keys == null) continue;
			Boolean order = null;
			StringBuilder sb = new StringBuilder();
			for (String key : keys.keySet()) {
				if (sb.length() > 0) sb.append("|");
				if (key.startsWith("data.metadata.")) {
					sb.append(SimpleMongoUtil.decodeKey(key.substring("data.metadata.".length())));
				} else if (key.startsWith("data.property.")) {
					sb.append(SimpleMongoUtil.decodeKey(key.substring("data.property.".length())));
				} else {
					sb.append(SimpleMongoUtil.decodeKey(key));
				}
				if (order == null) order = (keys.getInt(key) == 1);
			}
			if (sb.length() == 0) continue;
			indexes.put(sb.toString(), order);
		}
		return indexes;
	}

	/**
	 * Drops indexes in the current database and every enabled archive.
	 */
	public void dropIndexes() throws SimpleStoreException {
		for (String archive : archives(true)) {
			getDBCollection(archive).dropIndexes();
		}
	}

	public void ensureIdIndex(String archive, boolean order) throws SimpleStoreException {
		ensureIndex("", archive, "id", order);
	}

	/**
	 * Both directions are tried; dropIndex ignores the one that does not exist.
	 */
	public void dropIdIndex(String archive) throws SimpleStoreException {
		dropIndex("", archive, "id", true);
		dropIndex("", archive, "id", false);
	}

	public void ensureMetadataIndex(String archive, String key, boolean order) throws SimpleStoreException {
		ensureIndex("data.metadata.", archive, key, order);
	}

	public void ensurePropertyIndex(String archive, String key, boolean order) throws SimpleStoreException {
		ensureIndex("data.property.", archive, key, order);
	}

	public void dropMetadataIndex(String archive, String key, boolean order) throws SimpleStoreException {
		dropIndex("data.metadata.", archive, key, order);
	}

	public void dropPropertyIndex(String archive, String key, boolean order) throws SimpleStoreException {
		dropIndex("data.property.", archive, key, order);
	}

	/**
	 * A key containing "|" builds a compound index whose parts all share one direction; "a|b" with
	 * order true gives {doc+a: 1, doc+b: 1}.
	 */
	private void ensureIndex(String doc, String archive, String key, boolean order) throws SimpleStoreException {
		BasicDBObject keys = null;
		if (key.contains("|")) {
			keys = new BasicDBObject();
			for (String s : key.split("\\|")) {
				keys.put(doc + SimpleMongoUtil.encodeKey(s), (order ? 1 : -1));
			}
		} else {
			keys = new BasicDBObject(doc + SimpleMongoUtil.encodeKey(key), (order ? 1 : -1));
		}
		ensureIndex(archive, keys);
	}

	private static final DBObject INDEX_OPTION_BACKGROUND = new BasicDBObject("background", true);

	/**
	 * Indexes are built in the background so the build does not block other operations.
	 */
	private void ensureIndex(String archive, BasicDBObject keys) throws SimpleStoreException {
		try {
			DBCollection collection = getDBCollection(archive);
			collection.createIndex(keys, INDEX_OPTION_BACKGROUND);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	private void dropIndex(String doc, String archive, String key, boolean order) throws SimpleStoreException {
		BasicDBObject keys = null;
		if (key.contains("|")) {
			keys = new BasicDBObject();
			for (String s : key.split("\\|")) {
				keys.put(doc + SimpleMongoUtil.encodeKey(s), (order ? 1 : -1));
			}
		} else {
			keys = new BasicDBObject(doc + SimpleMongoUtil.encodeKey(key), (order ? 1 : -1));
		}
		dropIndex(archive, keys);
	}

	/**
	 * A missing index, identified by error code 27 or the message "index not found", is treated as
	 * already dropped; other command errors are rethrown wrapped.
	 */
	private void dropIndex(String archive, BasicDBObject keys) throws SimpleStoreException {
		try {
			getDBCollection(archive).dropIndex(keys);
		} catch (MongoCommandException mce) {
			String message = mce.getErrorMessage();
			if (mce.getErrorCode() == 27 || (message != null && message.equals("index not found"))) return;
			throw new SimpleStoreException(mce);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	// ---------------------------------------------------------
	// hook
	// ---------------------------------------------------------
	protected void setupHooks(Leaf resourceConf) {
		for (String name : resourceConf.keySet()) {
			setupHooks(name, resourceConf.get(name).get("hook"));
		}
	}

	/**
	 * Loaded hooks are appended, so they fire in configuration order.
	 */
	protected void setupHooks(String name, Leaf hooks) {
		for (int i = 0; i < hooks.size(); i++) {
			String className = null;
			try {
				className = hooks.get(i).getAsString("className");
				// A hook class must implement SimpleStoreHook and have a public no-argument
				// constructor. Entries that fail to load are named and skipped; a hook class of
				// another store type is skipped quietly.
				Class<? extends SimpleStoreHook> c = Class.forName(className).asSubclass(SimpleStoreHook.class);
				addHook(name, c.newInstance());
			} catch (ClassCastException e) {
			} catch (Exception e) {
				System.err.println("hook " + className + " is not loaded: " + e);
			}
		}
	}

	/**
	 * Binds the hook to the given store name before adding it, so it fires for instances of that
	 * name.
	 */
	public void addHook(String name, SimpleStoreHook hook) {
		hook.setStoreName(name);
		getHooks(name).add(hook);
	}

	public void addHook(SimpleStoreHook hook) {
		hook.setStoreName(getName());
		getHooks().add(hook);
	}

	/**
	 * Creating the list inside the map's lock means two threads cannot install different lists for
	 * one name. The copy-on-write list lets the notice loops iterate while hooks are being added.
	 */
	public List<SimpleStoreHook> getHooks(String name) {
		synchronized (hooks_) {
			if (!hooks_.containsKey(name)) {
				hooks_.put(name, new CopyOnWriteArrayList<SimpleStoreHook>());
			}
			return hooks_.get(name);
		}
	}

	public List<SimpleStoreHook> getHooks() {
		return getHooks(getName());
	}

	/**
	 * Hooks run in the order they were added; an exception from one stops the rest and propagates
	 * to the caller.
	 */
	protected void noticeReading(SimpleEntry entry) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storeReading(entry);
		}
	}

	protected void noticePosting(SimpleEntry entry) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storePosting(entry);
		}
	}

	protected void noticePosted(SimpleEntry entry) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storePosted(entry);
		}
	}

	protected void noticeUpdating(SimpleEntry entry) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storeUpdating(entry);
		}
	}

	protected void noticeUpdated(SimpleEntry entry) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storeUpdated(entry);
		}
	}

	protected void noticeDeleting(String id) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storeDeleting(id);
		}
	}

	protected void noticeDeleted(String id) {
		for (SimpleStoreHook hook : getHooks()) {
			hook.storeDeleted(id);
		}
	}

	// ---------------------------------------------------------
	// id
	// ---------------------------------------------------------
	private String newId(String format) {
		String id = null;
		synchronized (LOCK) {
			id = Long.toHexString(System.currentTimeMillis()) + "_" + Long.toHexString(Thread.currentThread().getId()) + "_" + idToken_;
			idToken_++;
			if (idToken_ > 99) idToken_ = 0;
		}
		if (format != null && !format.equals("")) {
			Properties bind = new Properties();
			bind.setProperty(getName() + ".id", id);
			id = EL.eval(format, bind);
		}
		return id;
	}

	// ---------------------------------------------------------
	// local
	// ---------------------------------------------------------
	public void postLocal(SimpleEntry entry) throws SimpleStoreException {
		if (entry.id == null || entry.id.equals("")) {
			entry.id = newId(entry.getMetadata("id.format"));
		}
		save(entry);
	}

	/**
	 * Ignores archives; expired entries count as absent.
	 */
	public boolean existsLocal(String id) throws SimpleStoreException {
		return existsObject(id);
	}

	// ---------------------------------------------------------
	// native
	// ---------------------------------------------------------
	public void nativeEnableTTL(int sec) throws SimpleStoreException {
		getDBCollection(null).createIndex(new BasicDBObject("exp", 1), new BasicDBObject("expireAfterSeconds", sec));
	}

	/**
	 * Native records use the caller's string as "_id", unlike entries, which are looked up by
	 * "id".
	 */
	public boolean nativeExistId(String id) throws SimpleStoreException {
		BasicDBObject o = new BasicDBObject();
		o.put("_id", id);
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(null).find(o).limit(1);
			return (cursor.hasNext() && cursor.next() != null);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Counts documents whose fields equal all the given map values.
	 */
	public long nativeCount(Map<String, String> map) throws SimpleStoreException {
		BasicDBObject o = new BasicDBObject(map);
		try {
			return getDBCollection(null).count(o);
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		}
	}

	/**
	 * Returns the "_id" of each match; the values are cast to String, so a match whose _id is not
	 * a string causes a ClassCastException.
	 */
	public List<String> nativeGet(Map<String, String> map, int skip, int limit) throws SimpleStoreException {
		List<String> result = new ArrayList<String>();
		BasicDBObject o = new BasicDBObject(map);
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(null).find(o).skip(skip).limit(limit);
			while (cursor.hasNext()) {
				result.add((String)cursor.next().get("_id"));
			}
		} catch (Exception e) {
			throw new SimpleStoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}

	/**
	 * Replaces or inserts the record with this _id and sets "exp"; a null exp is stored as a null
	 * field.
	 */
	public void nativePost(String id, Map<String, String> map, Date exp) throws SimpleStoreException {
		BasicDBObject o = new BasicDBObject(map);
		o.put("_id", id);
		o.put("exp", exp);
		getDBCollection(null).save(o);
	}

	/**
	 * Each object is removed by _id and then inserted, in order, so one execute replaces every
	 * listed record. An empty list returns early, before any bulk operation is built.
	 */
	public void nativePost(SimpleStoreDBList list) throws SimpleStoreException {
		if (list.isEmpty()) return;
		BulkWriteOperation op = getOrderedBulkWriteOperation();
		for (SimpleStoreDBObject object : list) {
			String objectId = object.getObjectId();
			op.find(new BasicDBObject("_id", objectId)).remove();
			BasicDBObject o = new BasicDBObject(object.getMap()).append("_id", objectId);
			Date exp = object.getExpiration();
			if (exp != null) o.append("exp", exp);
			op.insert(o);
		}
		op.execute();
	}

	public void nativeDelete(Map<String, String> map) throws SimpleStoreException {
		BasicDBObject o = new BasicDBObject(map);
		getDBCollection(null).remove(o);
	}

	/**
	 * Removes each listed _id in one ordered bulk run; ids that are missing are skipped without
	 * error.
	 */
	public void nativeDelete(SimpleStoreDBList list) throws SimpleStoreException {
		if (list.isEmpty()) return;
		BulkWriteOperation op = getOrderedBulkWriteOperation();
		for (SimpleStoreDBObject object : list) {
			String objectId = object.getObjectId();
			op.find(new BasicDBObject("_id", objectId)).remove();
		}
		op.execute();
	}

	/**
	 * Skip and limit apply only when 0 or more. Each document's fields are copied as strings into
	 * a SimpleStoreDBObject, which is passed to the callback one at a time. Driver errors are not
	 * wrapped here.
	 */
	public void nativeFind(Map<String, String> map, SimpleStoreCallback callback, int skip, int limit) throws SimpleStoreException {
		DBCursor cursor = null;
		try {
			DBCollection collection = getDBCollection(null);
			cursor = collection.find(new BasicDBObject(map));
			if (skip >= 0) cursor.skip(skip);
			if (limit >= 0) cursor.limit(limit);
			Iterator<DBObject> it = cursor.iterator();
			while (it.hasNext()) {
				BasicDBObject object = (BasicDBObject) it.next();
				SimpleStoreDBObject o = new SimpleStoreDBObject(object.getString("_id"));
				for (String key : object.keySet()) {
					o.put(key, object.getString(key));
				}
				callback.eval(o);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	private BulkWriteOperation getOrderedBulkWriteOperation() throws SimpleStoreException {
		return getDBCollection(null).initializeOrderedBulkOperation();
	}

	/**
	 * Lists database names from the server once per store name and keeps them in
	 * databaseNamesCaches_; later calls reuse that set without asking the server again.
	 */
	private Set<String> getDatabaseNames() {
		Set<String> databaseNames = databaseNamesCaches_.get(getName());
		if (databaseNames == null) {
			databaseNames = new HashSet<String>();
			MongoCursor<String> it = mongo_.listDatabaseNames().iterator();
			while (it.hasNext()) {
				databaseNames.add(it.next());
			}
			databaseNamesCaches_.put(getName(), databaseNames);
		}
		return databaseNames;
	}
}
