/*
 * Base class for the document store, and a registry of its instances for the whole process. Static
 * open calls build one MongoStore for each configuration and name pair and cache it in stores_, so
 * repeated opens return the same object. closeAll closes and drops every cached store, then clears
 * lock files from the directory named by db.tmp.path in info_. Static service methods pick a
 * Windows or Linux ServiceHandler once and use it to start, stop or check the storage service.
 * Instance methods form the feed, entry, content, index and native query API; the convenience
 * overloads fill in a null archive, filter or handler, or a -1 length, and forward to the abstract
 * forms a subclass implements.
 */
package jp.co.evnonix.debonair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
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

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.Environment;
import jp.co.evnonix.yaml.YamlParser;

public abstract class Store {
  /**
   * Shared settings read by getVersion, getDatabasePath and cleanupLockFiles. getInfo returns this
   * same map, not a copy, so whatever a caller puts in it is what those methods see.
   */
  static Map<String, String> info_ = new HashMap<>();
  /**
   * Cache of open stores, keyed by configuration and name joined with a slash, and guarded by the
   * class lock that open and closeAll take.
   */
  static Map<String, Store> stores_ = new HashMap<>();
  /**
   * Filled by enableArchiveResourceName and enableContentsResourceName. Both sets are static, so a
   * name added here applies to every store in the process.
   */
  static Set<String> enableArchiveResourceNames_ = new HashSet<>();
  static Set<String> enableContentsResourceNames_ = new HashSet<>();
  static Environment env_;
  /**
   * Created on first use by getServiceHandler and kept for the life of the process; it stays null
   * for as long as creation keeps failing.
   */
  static ServiceHandler serviceHandler_;
  String name_;
  String indexType_;
  /**
   * Index keys and property names start as empty lists. The setters replace them with the caller's
   * own collection, so later add and clear calls change that collection.
   */
  Collection<String> indexKeys_ = new ArrayList<>();
  Collection<String> indexProperties_ = new ArrayList<>();
  
  protected Store(String name) {
    name_ = name;
  }

  public static Map<String, String> getInfo() {
    return info_;
  }
  
  /**
   * A missing key gives an empty string instead of null, so callers can compare or concatenate
   * without a null check; getDatabasePath follows the same rule for db.path.
   */
  public static String getVersion() {
    String version = info_.get("version");
    if (version == null) {
      version = "";
    }
    return version;
  }
  
  public static String getDatabasePath() {
    String dbPath = info_.get("db.path");
    if (dbPath == null) {
      dbPath = "";
    }
    return dbPath;
  }
  
  public abstract boolean isAvailable();
  
  public abstract Map<String, String> getStatus() throws StoreException;
  
  public static void enableArchiveResourceName(String name) {
    enableArchiveResourceNames_.add(name);
  }
  
  public static void enableContentsResourceName(String name) {
    enableContentsResourceNames_.add(name);
  }
  
  /**
   * env_ is assigned before open runs, so getEnvironment already returns it while the default
   * store for this name is being created.
   */
  public static void init(String name, Environment env) {
    env_ = env;
    open(name);
  }

  public static Environment getEnvironment() {
    return env_;
  }

  public static Store open(String name) {
    return open(name, "default");
  }
  
  /**
   * Synchronized so that lookup and insert happen as one step, and two threads opening the same
   * key share one instance. For example, open("feeds") and open("feeds", "default") both use the
   * key default/feeds and return the same MongoStore; the same name under another configuration is
   * a separate instance.
   */
  public static synchronized Store open(String name, String conf) {
    String qname = conf+"/"+name;// confの場合と考慮する
    Store store = stores_.get(qname);
    if (store == null) {
      store = new MongoStore(name, conf);
      stores_.put(qname, store);
    }
    return store;
  }
  
  public static Store open(String name, URL url) {
    return open(name, "default", url);
  }
  
  /**
   * Both URL overloads resolve the store by configuration and name only, so opening the same name
   * with different URLs still returns the one cached store.
   */
  public static Store open(String name, String conf, URL url) {
    // url は現在使用しない
    return open(name, conf);
  }


  protected abstract void close();
  
  /**
   * Closes each cached store and removes it through the iterator during the walk, since removing
   * through the map itself would break the iteration. It then deletes temporary lock files, so a
   * later open builds fresh stores.
   */
  public static synchronized void closeAll() {
    Iterator<Map.Entry<String, Store>> it = stores_.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Store> entry = it.next();
      Store store = entry.getValue();
      store.close();
      it.remove();
    }
    stores_.clear();
    cleanupLockFiles();
  }
  
  /**
   * Deletes the regular files directly inside the db.tmp.path directory and leaves subdirectories
   * alone. Nothing happens if the setting is missing or empty, the directory does not exist, or
   * listing it returns null.
   */
  public static void cleanupLockFiles() {
    String tmpPath = info_.get("db.tmp.path");
    if (tmpPath == null || tmpPath.equals("")) {
      return;
    }
    File lockFileDir = new File(tmpPath);
    if (!lockFileDir.exists()) {
      return;
    }
    File[] lockFiles = lockFileDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isFile();
      }
    });
    if (lockFiles == null){
      return;
    }
    for (File lockFile: lockFiles) {
      // Each file is tried on its own: a false return or an exception from one delete is ignored,
      // and the loop moves on to the next file.
      try {
        lockFile.delete();
      } catch (Exception e) {        
      }
    }
    
  }

  /**
   * Windows only. Reads mongodb.properties from the private configuration directory, takes
   * storage.dbPath from it and deletes mongod.lock in that directory. Any missing step (no file, a
   * parse failure, an empty path, no lock file) ends the method quietly; only a parse failure is
   * printed.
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
      lockFile.delete();
    } catch (Exception e) {
    }
    return;
  }


  /**
   * Chooses the platform handler on first call. If construction throws, the error is printed and
   * the field stays null, so the next call tries again and the callers below treat null as no
   * service available.
   */
  private static ServiceHandler getServiceHandler() {
    if (serviceHandler_ != null) {
      return serviceHandler_;
    }
    try {
      if (Environment.isWindows()) {
        serviceHandler_ = new WindowsServiceHandler();
      } else {
        serviceHandler_ = new LinuxServiceHandler();
      }
    }catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    return serviceHandler_;
  }

  /**
   * Starts only from STOPPED, and stopService stops only from RUNNING, so any other reported state
   * leaves the service untouched. Each call asks the handler for a fresh status first.
   */
  public static void startService() {
    ServiceHandler serviceHandler = getServiceHandler();
    if (serviceHandler == null) {
      return;
    }
    if (serviceHandler.status().getStatus() == ServiceStatus.STOPPED) {
      serviceHandler.start();
    }
  }
  
  public static void stopService() {
    ServiceHandler serviceHandler = getServiceHandler();
    if (serviceHandler == null) {
      return;
    }
    if (serviceHandler.status().getStatus() == ServiceStatus.RUNNING) {
      serviceHandler.stop();
    }
  }
  
  /**
   * Returns true only for RUNNING; a missing handler or any other state gives false.
   */
  public static boolean checkService() {
    ServiceHandler serviceHandler = getServiceHandler();
    if (serviceHandler == null) {
      return false;
    }
    return serviceHandler.status().getStatus() == ServiceStatus.RUNNING;

  }
  
  public String getName() {
    return name_;
  }
  
  public abstract String runAdminCommand(String parameter) throws StoreException;
  public abstract String runAdminCommand(Map<String, String> parameters) throws StoreException;
  /**
   * These overloads, like list, count and getIndexes below, pass a null archive to the abstract
   * form, which decides what a null archive selects.
   */
  public String runCommand(String parameter) throws StoreException {
    return runCommand(null, parameter);
  }
  public String runCommand(Map<String, String> parameters) throws StoreException {
    return runCommand(null, parameters);
  }
  public abstract String runCommand(String archive, String parameter) throws StoreException;
  public abstract String runCommand(String archive, Map<String, String> parameters) throws StoreException;
  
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
   * Search operation
   */
  public Feed list() throws StoreException {
    return list(null, (FeedFilter)null);
  }

  public Feed list(FeedFilter filter) throws StoreException {
    return list(null, filter);
  }

  public Feed list(String archive) throws StoreException {
    return list(archive, (FeedFilter)null);
  }


  public abstract Feed list(String archive, FeedFilter filter) throws StoreException;
  
  /*
   * Time of last updated
   */
  public abstract long lastModified() throws StoreException;
  
  /** 
   * Read operation
   */
  public Entry get(String id) throws StoreException {
    return get(id, (ContentHandler)null);
  }
  
  /**
   * Adapts a plain output stream to a ContentHandler whose stream method copies the content input
   * stream into out with Streams.transfer.
   */
  @SuppressWarnings("unused")
  public Entry get(String id, final OutputStream out) throws StoreException {
    return get(id, new ContentHandler() {
      @Override
      public void stream(InputStream in) throws IOException {
        Streams.transfer(in, out);
      }
    });
  }
  
  @SuppressWarnings("unused")
  public abstract Entry get(String id, ContentHandler handler) throws StoreException;
  public abstract Entry getWithExpired(String id) throws StoreException;

 
  /** 
   * Create operation
   */
  public String post(Entry entry) throws StoreException {
    // Without content, the entry is posted with a null stream and length -1. The stream overloads
    // also pass -1 when no length is given, while the File overloads pass the file's length.
    return post(entry, (InputStream)null, -1);
  }

  /**
   * A StoreException is rethrown. Any other failure, such as a file that cannot be opened, is
   * printed and thrown as a StoreException. The stream is closed in every case.
   */
  public String post(Entry entry, File content) throws StoreException {
    InputStream in = null;
    
    try {
      in = new BufferedInputStream(new FileInputStream(content));
      // The length comes from the file itself, so the abstract post gets the exact byte count of
      // the content.
      return post(entry, in, content.length());
    } catch (StoreException e) {
      Throwables.printStackTrace(e);
      throw e;
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      throw new StoreException(e);
    } finally {
      Streams.close(in);
    }
  }

  public String post(Entry entry, InputStream content) throws StoreException {
    return post(entry, content, -1);
  }

  /**
   * Posts the content under a new, empty Entry; the File form below does the same through the File
   * overload.
   */
  public String post(InputStream content, long contentLength) throws StoreException {
    return post(new Entry(), content, contentLength);
  }
  
  public String post(File content) throws StoreException {
    return post(new Entry(), content);
  }

  @SuppressWarnings("unused")
  public abstract String post(Entry entry, InputStream content, long contentLength) throws StoreException;

  /**
   * Update operation
   */
  public void put(Entry entry) throws StoreException {
    put(entry, (InputStream)null, -1);
  }

  /**
   * Like the File post: other failures are printed and reach the caller as a StoreException.
   */
  public void put(Entry entry, File content) throws StoreException {
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(content));
      put(entry, in, content.length());
    } catch (StoreException e) {
      Throwables.printStackTrace(e);
      throw e;
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      throw new StoreException(e);
    } finally {
      Streams.close(in);
    }
  }

  public void put(Entry entry, InputStream content) throws StoreException {
    put(entry, content, -1);        
  }

  /**
   * Reads the stored entry by id first and passes whatever get returns, together with the content,
   * to the abstract put.
   */
  public void put(String id, InputStream content, long contentLength) throws StoreException {
    put(get(id), content, contentLength);
  }
  
  @SuppressWarnings("unused")
  public abstract void put(Entry entry, InputStream content, long contentLength) throws StoreException;
  public abstract void putWithExpired(Entry entry) throws StoreException;
  
  
  /**
   * Delete operation
   */
  public abstract boolean delete(String id) throws StoreException;
  public abstract boolean delete(String archive, 
                                 String id, 
                                 boolean deleting, 
                                 boolean deleted, 
                                 boolean contents) throws StoreException;
  public abstract boolean delete(FeedFilter filter) throws StoreException;
  public abstract boolean delete(String archiveId, FeedFilter filter) throws StoreException;
  public abstract void deleteContent(String id) throws StoreException;
  
  public abstract void deleteAll() throws StoreException;

  public abstract boolean exists(String id) throws StoreException;
  
  /**
   * Maintenance operation
   */
  public abstract void cleanup() throws StoreException;
  public abstract void repair() throws StoreException;
  

  /**
   * Index operation
   */
  public Map<String, Boolean> getIndexes() throws StoreException {
    return getIndexes(null);
  }
  public abstract Map<String, Boolean> getIndexes(String archive) throws StoreException;
  public abstract void dropIndexes() throws StoreException;

  /**
   * Overloads without an order call the abstract form twice, once with true and once with false,
   * so the index exists in both orders; the metadata and property ensure and drop overloads follow
   * the same pattern. For example, ensureMetadataIndex("title") makes two calls on the null
   * archive, and an exception from the first call skips the second.
   */
  public void ensureIdIndex() throws StoreException {
    ensureIdIndex(null, true);
    ensureIdIndex(null, false);
  }
  public void ensureIdIndex(boolean order) throws StoreException {
    ensureIdIndex(null, order);
  }
  public void ensureIdIndex(String archive) throws StoreException {
    ensureIdIndex(archive, true);
    ensureIdIndex(archive, false);
  }  
  public abstract void ensureIdIndex(String archive, boolean order) throws StoreException;

  public void dropIdIndex() throws StoreException {
    dropIdIndex(null);
  }
  public abstract void dropIdIndex(String archive) throws StoreException;

  
  public void ensureMetadataIndex(String key, boolean order) throws StoreException {
    ensureMetadataIndex(null, key, order);
  }
  
  public void ensureMetadataIndex(String key) throws StoreException {
    ensureMetadataIndex(null, key, true);
    ensureMetadataIndex(null, key, false);
  }

  public void ensureMetadataIndex(String archive, String key) throws StoreException {
    ensureMetadataIndex(archive, key, true);
    ensureMetadataIndex(archive, key, false);
  }

  public abstract void ensureMetadataIndex(String archive, String key, boolean order) throws StoreException;

  public void ensurePropertyIndex(String key, boolean order) throws StoreException {
    ensurePropertyIndex(null, key, order);
  }
  
  public void ensurePropertyIndex(String key) throws StoreException {
    ensurePropertyIndex(null, key, true);
    ensurePropertyIndex(null, key, false);
  }
  
  public void ensurePropertyIndex(String archive, String key) throws StoreException {
    ensurePropertyIndex(archive, key, true);
    ensurePropertyIndex(archive, key, false);
  }
  
  public abstract void ensurePropertyIndex(String archive, String key, boolean order) throws StoreException;

  public void dropMetadataIndex(String key, boolean order) throws StoreException {
    dropMetadataIndex(null, key, order);
  }

  public void dropMetadataIndex(String key) throws StoreException {
    dropMetadataIndex(null, key, true);
    dropMetadataIndex(null, key, false);
  }

  public void dropMetadataIndex(String archive, String key) throws StoreException {
    dropMetadataIndex(archive, key, true);
    dropMetadataIndex(archive, key, false);
  }

  public abstract void dropMetadataIndex(String archive, String key, boolean order) throws StoreException;

  public void dropPropertyIndex(String key, boolean order) throws StoreException {
    dropPropertyIndex(null, key, order);
  }
  
  public void dropPropertyIndex(String key) throws StoreException {
    dropPropertyIndex(null, key, true);
    dropPropertyIndex(null, key, false);
  }
  
  public void dropPropertyIndex(String archive, String key) throws StoreException {
    dropPropertyIndex(archive, key, true);
    dropPropertyIndex(archive, key, false);
  }
  
  public abstract void dropPropertyIndex(String archive, String key, boolean order) throws StoreException;

  /**
   * Other operation
   */
  public long count() throws StoreException {
    // Counts with a null archive and a null filter; the next two overloads fill in only whichever
    // one is missing.
    return count(null, (FeedFilter)null);    
  }
  
  public long count(FeedFilter filter) throws StoreException {
    return count(null, filter);    
  }
  
  public long count(String archive) throws StoreException {
    return count(archive, (FeedFilter)null);    
  }
  
  public abstract long count(String archive, FeedFilter filter) throws StoreException;

  
  public abstract void postLocal(Entry entry) throws StoreException;
  public abstract boolean existsLocal(String id) throws StoreException;
  
  public abstract void nativeEnableTTL(int ttl) throws StoreException;

  public abstract boolean nativeExistId(final String oid) throws StoreException;
  public abstract long nativeCount(Map<String, String> query) throws StoreException;
  
  public abstract List<String> nativeGet(Map<String, String> query, 
                                         int offset, 
                                         int limit) throws StoreException;

  
  public abstract void nativePost(String id, 
                    Map<String, String> properties,
                    Date expiration) throws StoreException;
  public abstract void nativePost(StoreDBList entries) throws StoreException;
  public abstract void nativeDelete(Map<String, String> query) throws StoreException;
  
  public abstract void nativeDelete(StoreDBList entries) throws StoreException;

  public abstract void nativeFind(Map<String, String> query,  
                                  StoreCallback callback, 
                                  int offset, 
                                  int limit) throws StoreException;
  public abstract void createIndex(IndexKey key) throws StoreException;
  public abstract void dropIndex(IndexKey key) throws StoreException;

  public abstract void addConnection(String name, String host, int port) throws StoreException;
  public abstract void switchConnection(String name);
  public abstract void defaultConnection();

 
}
