/*
 * Abstract base for named document stores, with a static registry that keeps one instance per
 * "conf/name" key and creates it as a SimpleMongoStore on first open. Host, port and contents path
 * are static settings shared by every store; each getter throws until its setter has been called
 * with a usable value. Most public methods are overloads that fill in defaults: a null archive, a
 * null filter, a null handler, a length of -1, or both values of the order flag. They then
 * delegate to abstract methods that a subclass implements. The File-based post and put open the
 * file, pass its length along, and close the stream afterwards.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.Environment;
import jp.co.evnonix.yaml.YamlParser;

public abstract class SimpleStore {
    /**
     * Registry keyed by conf + "/" + name, so open("users") is cached under "default/users". It is
     * only read or changed inside the synchronized open(String, String) and closeAll.
     */
    static Map<String, SimpleStore> stores_ = new HashMap<>();
    /**
     * Names are only ever added here, through enableArchiveResourceName; nothing in this class
     * removes them.
     */
    static Set<String> enableArchiveResourceNames_ = new HashSet<>();
    /**
     * Filled by enableContentsResourceName and, like the archive set, only added to by this class.
     */
    static Set<String> enableContentsResourceNames_ = new HashSet<>();
    /**
     * Unlike the other static collections this is a ConcurrentHashMap, so it tolerates concurrent
     * access; clearDatabaseNamesCaches empties it completely.
     */
    static Map<String, Set<String>> databaseNamesCaches_ = new ConcurrentHashMap<>();
    String name_;
    String indexType_;
    /**
     * Starts as an empty ArrayList, but setIndexKeys replaces it with the caller's collection.
     * After that, addIndexKey and clearIndexKeys change the caller's object and throw if it is
     * unmodifiable.
     */
    Collection<String> indexKeys_ = new ArrayList<>();
    Collection<String> indexProperties_ = new ArrayList<>();
    /**
     * Static, so one host, port and contents path apply to every store; null and 0 serve as the
     * "not set" markers that the getters check.
     */
    private static String host_;
    private static int port_;
    private static File contentsPath_;

    protected SimpleStore(String name) {
        name_ = name;
    }

    public static void setMongoHost(String host) {
        host_ = host;
    }

    public static void setMongoPort(int port) {
        port_ = port;
    }

    public static void setContentsPath(File contentsPath) {
        contentsPath_ = contentsPath;
    }

    /**
     * Throws a RuntimeException until setMongoHost has stored a non-null host.
     */
    static String getMongoHost() {
        if (host_ == null) {
            throw new RuntimeException("mongo host is not initialized.");
        }
        return host_;
    }

    /**
     * Zero means unset, so calling setMongoPort(0) still leaves this method throwing.
     */
    static int getMongoPort() {
        if (port_ == 0) {
            throw new RuntimeException("mongo port is not initialized.");
        }
        return port_;
    }

    static File getContentsPath() {
        if (contentsPath_ == null) {
            throw new RuntimeException("contents path is not initialized.");
        }
        return contentsPath_;
    }

    /**
     * Builds the single-entry map {"shutdown": 1} and runs it as an admin command on the "service"
     * store under the "default" conf. That store is opened and cached first if needed, and the
     * command's result string is returned.
     */
    public static String shutdownServer() throws SimpleStoreException
    {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("shutdown", 1);

        return open("service").runAdminCommand(parameters);
    }

    /**
     * Only empties the shared map; this class never refills it.
     */
    public static void clearDatabaseNamesCaches() {
        databaseNamesCaches_.clear();
    }

    public abstract boolean isAvailable();

    public abstract Map<String, String> getStatus() throws SimpleStoreException;

    public static void enableArchiveResourceName(String name) {
        enableArchiveResourceNames_.add(name);
    }

    public static void enableContentsResourceName(String name) {
        enableContentsResourceNames_.add(name);
    }

    /**
     * Same as open(name, "default"), so it shares that cache entry.
     */
    public static SimpleStore open(String name) {
        return open(name, "default");
    }

    /**
     * Class-level synchronization makes concurrent first calls for the same key create exactly one
     * store. Every later call returns that same instance until closeAll runs.
     */
    public static synchronized SimpleStore open(String name, String conf) {
        String qname = conf + "/" + name;
        SimpleStore store = stores_.get(qname);
        if (store == null) {
            store = new SimpleMongoStore(name, conf);
            stores_.put(qname, store);
        }
        return store;
    }

    public static SimpleStore open(String name, URL url) {
        return open(name, "default", url);
    }

    /**
     * Resolves to the same cached store as open(name, conf).
     */
    public static SimpleStore open(String name, String conf, URL url) {
        return open(name, conf);
    }

    protected abstract void close();

    /**
     * Each store is closed before its entry is removed, so a later open for the same key builds a
     * new instance instead of returning a closed one.
     */
    public static synchronized void closeAll() {
        Iterator<Map.Entry<String, SimpleStore>> it = stores_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SimpleStore> entry = it.next();
            SimpleStore store = entry.getValue();
            store.close();
            it.remove();
        }
        stores_.clear();
    }

    /**
     * Runs only on Windows. It reads storage.dbPath from mongodb.properties in the private conf
     * directory and deletes mongod.lock inside that path. A missing file, an empty or absent
     * dbPath, or a missing lock file each return quietly.
     */
    public static void cleanupMongoLockFile(Environment env) {
        if (!Environment.isWindows()) {
            return;
        }
        File file = new File(env.getConfPrivateDir(), "mongodb.properties");
        if (!file.exists()) {
            return;
        }

        YamlParser parser = null;
        try {
            parser = new YamlParser(file);
        } catch (Exception e) {
            // A parse failure is printed and ends the method without touching any file.
            Throwables.printStackTrace(e);
            return;
        }
        Map<String, String> properties = parser.getProperties();
        String dbPath = properties.get("storage.dbPath");
        if (dbPath == null || dbPath.equals("")) {
            return;
        }

        File lockFile = new File(dbPath, "mongod.lock");
        if (!lockFile.exists()) {
            return;
        }
        try {
            // The boolean result of delete is ignored, and any exception is swallowed, so the
            // caller never learns whether the lock file was removed.
            lockFile.delete();
        } catch (Exception e) {
        }
    }

    public String getName() {
        return name_;
    }

    public abstract String runAdminCommand(String command) throws SimpleStoreException;

    public abstract String runAdminCommand(Map<String, Object> parameters) throws SimpleStoreException;

    /**
     * Passes a null archive to the two-argument form.
     */
    public String runCommand(String parameter) throws SimpleStoreException {
        return runCommand(null, parameter);
    }

    public String runCommand(Map<String, Object> parameters) throws SimpleStoreException {
        return runCommand(null, parameters);
    }

    public abstract String runCommand(String archive, String parameter) throws SimpleStoreException;

    public abstract String runCommand(String archive, Map<String, Object> parameters) throws SimpleStoreException;

    public void setIndexType(String indexType) {
        indexType_ = indexType;
    }

    public String getIndexType() {
        return indexType_;
    }

    public void setIndexKeys(Collection<String> indexKeys) {
        indexKeys_ = indexKeys;
    }

    public Collection<String> getIndexKeys() {
        return indexKeys_;
    }

    public void addIndexKey(String key) {
        indexKeys_.add(key);
    }

    public void clearIndexKeys() {
        indexKeys_.clear();
    }

    public void setIndexProperties(Collection<String> indexProperties) {
        indexProperties_ = indexProperties;
    }

    public Collection<String> getIndexProperties() {
        return indexProperties_;
    }

    public void addIndexProperty(String name) {
        indexProperties_.add(name);
    }

    public void clearIndexProperties() {
        indexProperties_.clear();
    }

    /**
     * The cast picks the (String, SimpleFeedFilter) overload for the null arguments.
     */
    public SimpleFeed list() throws SimpleStoreException {
        return list(null, (SimpleFeedFilter) null);
    }

    public SimpleFeed list(SimpleFeedFilter filter) throws SimpleStoreException {
        return list(null, filter);
    }

    public SimpleFeed list(String archive) throws SimpleStoreException {
        return list(archive, (SimpleFeedFilter) null);
    }

    public abstract SimpleFeed list(String archive, SimpleFeedFilter filter) throws SimpleStoreException;

    public abstract long lastModified() throws SimpleStoreException;

    /**
     * The cast is required because get(String, OutputStream) also accepts null, which would make
     * the call ambiguous.
     */
    public SimpleEntry get(String id) throws SimpleStoreException {
        return get(id, (SimpleContentHandler) null);
    }

    /**
     * Wraps out in a handler that transfers the whole content stream into it and returns true; out
     * is not closed here.
     */
    public SimpleEntry get(String id, final OutputStream out)throws SimpleStoreException {
        return get(id, new SimpleContentHandler(){
            public boolean stream(InputStream in) throws IOException {
                Streams.transfer(in, out);
                return true;
            }
        });
    }

    public abstract SimpleEntry get(String id, SimpleContentHandler handler)throws SimpleStoreException;

    public abstract SimpleEntry getWithExpired(String id) throws SimpleStoreException;

    /**
     * Posts the entry with no content stream; -1 marks the length as not given.
     */
    public String post(SimpleEntry entry) throws SimpleStoreException {
        return post(entry, (InputStream) null, -1);
    }

    /**
     * The length comes from the file. A SimpleStoreException is logged and rethrown. Any other
     * failure, such as a missing file, is logged and thrown as a SimpleStoreException. The
     * stream is closed in every case.
     */
    public String post(SimpleEntry entry, File content) throws SimpleStoreException {
        // in stays null if FileInputStream throws, and the finally block passes it to
        // Streams.close either way.
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(content));
            // File.length() supplies the byte count; for example, a 2048-byte file posts with
            // contentLength 2048.
            return post(entry, in, content.length());
        } catch (SimpleStoreException e) {
            Throwables.printStackTrace(e);
            throw e;
        } catch (Exception e) {
            Throwables.printStackTrace(e);
            throw new SimpleStoreException(e);
        } finally {
            Streams.close(in);
        }
    }

    public String post(SimpleEntry entry, InputStream content) throws SimpleStoreException {
        return post(entry, content, -1);
    }

    /**
     * Wraps the content in a new empty SimpleEntry.
     */
    public String post(InputStream content, long contentLength) throws SimpleStoreException {
        return post(new SimpleEntry(), content, contentLength);
    }

    public String post(File content) throws SimpleStoreException {
        return post(new SimpleEntry(), content);
    }

    public abstract String post(SimpleEntry entry, InputStream content, long contentLength) throws SimpleStoreException;

    /**
     * Updates the entry without a content stream, passing -1 as the length.
     */
    public void put(SimpleEntry entry) throws SimpleStoreException {
        put(entry, (InputStream) null, -1);
    }

    /**
     * Works like post(entry, File): other failures are logged and reach the caller as a
     * SimpleStoreException.
     */
    public void put(SimpleEntry entry, File content) throws SimpleStoreException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(content));
            put(entry, in, content.length());
        } catch (SimpleStoreException e) {
            Throwables.printStackTrace(e);
            throw e;
        } catch (Exception e) {
            Throwables.printStackTrace(e);
            throw new SimpleStoreException(e);
        } finally {
            Streams.close(in);
        }
    }

    public void put(SimpleEntry entry, InputStream content) throws SimpleStoreException {
        put(entry, content, -1);
    }

    /**
     * Fetches the entry by id first, then replaces its content. What happens for an unknown id
     * depends on the subclass's get.
     */
    public void put(String id, InputStream content, long contentLength) throws SimpleStoreException {
        put(get(id), content, contentLength);
    }

    public abstract void put(SimpleEntry entry, InputStream content, long contentLength) throws SimpleStoreException;

    public abstract void putWithExpired(SimpleEntry entry) throws SimpleStoreException;

    public abstract boolean delete(String id) throws SimpleStoreException;

    public abstract boolean delete(String archive, String id, boolean deleting, boolean deleted, boolean contents) throws SimpleStoreException;

    public abstract boolean delete(SimpleFeedFilter filter) throws SimpleStoreException;

    public abstract boolean delete(String archive, SimpleFeedFilter filter) throws SimpleStoreException;

    public abstract void deleteContent(String id) throws SimpleStoreException;

    public abstract void deleteAll() throws SimpleStoreException;

    public abstract boolean exists(String id) throws SimpleStoreException;

    public abstract void archive(String id) throws SimpleStoreException;

    public abstract void archive(String archive, SimpleEntry entry, InputStream content) throws SimpleStoreException;

    public abstract void restoreArchive(String id) throws SimpleStoreException;

    public abstract List<String> archives();

    public abstract boolean existsArchive(String archive);

    public abstract void deleteArchive(String archive) throws SimpleStoreException;

    public abstract void cleanup() throws SimpleStoreException;

    public abstract void repair() throws SimpleStoreException;

    public Map<String, Boolean> getIndexes() throws SimpleStoreException {
        return getIndexes(null);
    }

    public abstract Map<String, Boolean> getIndexes(String archiveId) throws SimpleStoreException;

    public abstract void dropIndexes() throws SimpleStoreException;

    /**
     * Calls the abstract form twice, once with order true and once with false, both on a null
     * archive.
     */
    public void ensureIdIndex() throws SimpleStoreException {
        ensureIdIndex(null, true);
        ensureIdIndex(null, false);
    }

    /**
     * Creates only the index for the given order, on a null archive.
     */
    public void ensureIdIndex(boolean order) throws SimpleStoreException {
        ensureIdIndex(null, order);
    }

    public void ensureIdIndex(String archiveId) throws SimpleStoreException {
        ensureIdIndex(archiveId, true);
        ensureIdIndex(archiveId, false);
    }

    public abstract void ensureIdIndex(String archiveId, boolean order) throws SimpleStoreException;

    public void dropIdIndex() throws SimpleStoreException {
        dropIdIndex(null);
    }

    public abstract void dropIdIndex(String archiveId) throws SimpleStoreException;

    /**
     * Single-order form on a null archive; the one-key overload below covers both orders.
     */
    public void ensureMetadataIndex(String key, boolean order) throws SimpleStoreException {
        ensureMetadataIndex(null, key, order);
    }

    public void ensureMetadataIndex(String key) throws SimpleStoreException {
        ensureMetadataIndex(null, key, true);
        ensureMetadataIndex(null, key, false);
    }

    public void ensureMetadataIndex(String archiveId, String key) throws SimpleStoreException {
        ensureMetadataIndex(archiveId, key, true);
        ensureMetadataIndex(archiveId, key, false);
    }

    public abstract void ensureMetadataIndex(String archiveId, String key, boolean order) throws SimpleStoreException;

    /**
     * Follows the same pattern as the metadata index overloads: a null archiveId, and both orders
     * when order is omitted.
     */
    public void ensurePropertyIndex(String key, boolean order) throws SimpleStoreException {
        ensurePropertyIndex(null, key, order);
    }

    public void ensurePropertyIndex(String key) throws SimpleStoreException {
        ensurePropertyIndex(null, key, true);
        ensurePropertyIndex(null, key, false);
    }

    public void ensurePropertyIndex(String archiveId, String key) throws SimpleStoreException {
        ensurePropertyIndex(archiveId, key, true);
        ensurePropertyIndex(archiveId, key, false);
    }

    public abstract void ensurePropertyIndex(String archiveId, String key, boolean order) throws SimpleStoreException;

    /**
     * Drops mirror the ensure overloads: omitting order drops both the true and false forms.
     */
    public void dropMetadataIndex(String key, boolean order) throws SimpleStoreException {
        dropMetadataIndex(null, key, order);
    }

    public void dropMetadataIndex(String key) throws SimpleStoreException {
        dropMetadataIndex(null, key, true);
        dropMetadataIndex(null, key, false);
    }

    public void dropMetadataIndex(String archiveId, String key) throws SimpleStoreException {
        dropMetadataIndex(archiveId, key, true);
        dropMetadataIndex(archiveId, key, false);
    }

    public abstract void dropMetadataIndex(String archiveId, String key, boolean order) throws SimpleStoreException;

    public void dropPropertyIndex(String key, boolean order) throws SimpleStoreException {
        dropPropertyIndex(null, key, order);
    }

    public void dropPropertyIndex(String key) throws SimpleStoreException {
        dropPropertyIndex(null, key, true);
        dropPropertyIndex(null, key, false);
    }

    public void dropPropertyIndex(String archiveId, String key) throws SimpleStoreException {
        dropPropertyIndex(archiveId, key, true);
        dropPropertyIndex(archiveId, key, false);
    }

    public abstract void dropPropertyIndex(String archiveId, String key, boolean order) throws SimpleStoreException;

    /**
     * Counts with both archive and filter null; the cast selects the (String, SimpleFeedFilter)
     * overload.
     */
    public long count() throws SimpleStoreException {
        return count(null, (SimpleFeedFilter) null);
    }

    public long count(SimpleFeedFilter filter) throws SimpleStoreException {
        return count(null, filter);
    }

    public long count(String archive) throws SimpleStoreException {
        return count(archive, (SimpleFeedFilter) null);
    }

    public abstract long count(String archive, SimpleFeedFilter filter) throws SimpleStoreException;

    public abstract void postLocal(SimpleEntry entry) throws SimpleStoreException;

    public abstract boolean existsLocal(String id) throws SimpleStoreException;

    public abstract void nativeEnableTTL(int ttl) throws SimpleStoreException;

    public abstract boolean nativeExistId(String id) throws SimpleStoreException;

    public abstract long nativeCount(Map<String, String> conditions) throws SimpleStoreException;

    public abstract List<String> nativeGet(Map<String, String> conditions, int offset, int limit) throws SimpleStoreException;

    public abstract void nativePost(String id, Map<String, String> map, Date expiration) throws SimpleStoreException;

    public abstract void nativePost(SimpleStoreDBList list) throws SimpleStoreException;

    public abstract void nativeDelete(Map<String, String> conditions) throws SimpleStoreException;

    public abstract void nativeDelete(SimpleStoreDBList list) throws SimpleStoreException;

    public abstract void nativeFind(Map<String, String> conditions, SimpleStoreCallback callback, int offset, int limit) throws SimpleStoreException;
}
