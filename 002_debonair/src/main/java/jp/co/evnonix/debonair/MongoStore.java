/*
 * Stores entries for a named store in MongoDB through the legacy driver API. Each entry is one
 * document in the "data" collection of a database named after the store, or an "archive-" variant
 * of that name. Optional binary contents live in GridFS under the entry id. A static client map is
 * built once under a lock by the first construction that finds none, torn down by close, and
 * shared by every instance, as are the hook lists and the selected connection name. Reads, posts,
 * updates and deletes fire StoreHook callbacks around the database work, and queries read
 * data.metadata.expiration to hide expired entries. The native* methods work on raw documents
 * keyed by _id.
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
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketReadException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.QueryBuilder;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.evnonix.io.Files;
import jp.co.evnonix.json.Json;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.text.EL;
import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.yaml.YamlParser;

/**
 * MongoDBを利用して、データをストアするクラスです。
 */
public class MongoStore extends Store {
	
	///////////////////////////////////////////////////
	////// Static Property  //////
	///////////////////////////////////////////////////

	private static Map<String, MongoClient> mongo_ = null;

	/**
	 * Names the client in mongo_ that every database lookup uses. The field is static, so
	 * switchConnection on any instance redirects all instances.
	 */
	private static String currentMongoClient = "default";

	/**
	 * Hook lists keyed by store name and shared by all instances. The outer map is synchronized;
	 * each list inside is an ArrayList that addHook fills.
	 */
	private static Map<String, List<StoreHook>> hooks_ = Collections.synchronizedMap(new HashMap<String, List<StoreHook>>());

	/**
	 * Serializes setup, close and id generation, so one thread at a time builds or clears the
	 * static mongo_ map, where null means not connected.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Loaded once from "debonair-preload" and then "debonair", then extended with
	 * mongodb.properties. It is kept across close, so a later setup does not reload it.
	 */
	private static ApplicationProperties app_ = null;



	///////////////////////////////////////////////////
	////// Property  //////
	///////////////////////////////////////////////////

	/** IDトークン */
	private int idToken_ = 0;

	/** サポートする最低メジャーバージョン */
	private static final int VERSION_MAJOR = 3;

	/** サポートする最低マイナーバージョン */
	private static final int VERSION_MINOR = 0;

	/** 接続タイムアウト時間 */
	private static final int CONNECT_TIMEOUT = 10000;
	
	/**
	 * Options for the long-lived clients: a 10000 ms connect timeout and acknowledged writes, so
	 * each write waits for the server to confirm it. The probe clients in setup build their own
	 * options.
	 */
	private static final MongoClientOptions MONGO_OPTIONS = MongoClientOptions.builder()
			.connectTimeout(CONNECT_TIMEOUT)
			.writeConcern(WriteConcern.ACKNOWLEDGED)
			.build();

	/** アーカイブDB名の接頭辞 */
	private static final String ARCHIVE_PREFIX = "archive-";



	///////////////////////////////////////////////////
	////// Constructor  //////
	///////////////////////////////////////////////////

	/**
	 * constructor
	 * @param name storage name
	 * @param conf storage configuration file name
	 */
	protected MongoStore(String name, String conf) {
		super(name);

		// Runs on every construction but only connects while no client map exists.
		setup(conf);
	}



	///////////////////////////////////////////////////
	////// Setup  //////
	///////////////////////////////////////////////////

	/**
	 * Mongo data base engineのセットアップを行います。
	 * @param conf 資源ローダ設定ファイル名
	 */
	@SuppressWarnings("deprecation")
	private void setup(String conf) {
		// The whole setup holds the static lock, so concurrent constructions wait. Only the first
		// one connects; the others return at the mongo_ check.
		synchronized (LOCK) {
			if (mongo_ != null) {
				return;
			}

			// ApplicationPropertiesのセットアップ
			if (app_ == null) {
				// The preload file is loaded before the main one.
				app_ = ApplicationProperties.getInstance();

				app_.load("debonair-preload");
				app_.load("debonair");
			}

			// Storageのクラス名の設定
			setStorageClassName();

			// 環境情報が初期化されているかチェック
			if (env_ == null) {
				// Setup stops with only a logged trace and mongo_ stays null, so every data method
				// later throws StoreException from check().
				Throwables.printStackTrace(new Exception("environment variable is not initialized"));
				return;
			}

			// 設定パスの存在チェック
			File confPrivateDir = env_.getConfPrivateDir();
			// The config directory must exist and be a directory. Each failure is logged and
			// leaves the store unconnected.
			if (confPrivateDir == null) {
				Throwables.printStackTrace(new Exception("conf.path is null"));
				return;
			} else if (confPrivateDir.exists() == false) {
				Throwables.printStackTrace(new Exception("conf.path is not found [" + confPrivateDir.getPath() + "]"));
				return;
			} else if (confPrivateDir.isDirectory() == false) {
				Throwables.printStackTrace(new Exception("conf.path is not directory [" + confPrivateDir.getPath() + "]"));
				return;
			}

			// Resource Hookの設定ファイルを読み込む
			loadConfFile(confPrivateDir, conf);

			// 設定ファイル(yamlファイル)をロード
			File mongoConfFile = new File(confPrivateDir, "mongodb.properties");
			// The .properties file is parsed with YamlParser. A parse error is only logged, and
			// setup continues with the properties already loaded.
			if (mongoConfFile.exists() == true) {
				try {
					app_.addProperties(new YamlParser(mongoConfFile).getProperties());
				} catch (Exception e) {
					Throwables.printStackTrace(e);
				}
			}

			// A setupInfo failure, such as an empty storage.dbPath, aborts setup before any client
			// is created.
			try {
				setupInfo();
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				return;
			}

			String host = app_.getProperty("mongo.host", "localhost");
			String port = app_.getProperty("mongo.port", "27711");
			String options = app_.getProperty("mongo.options", "");

			try {
				// The client is stored under currentMongoClient, which starts as "default". A
				// non-numeric port makes Integer.valueOf throw, and the second catch then resets
				// the map.
				mongo_ = new ConcurrentHashMap<String, MongoClient>();
				if (options.isEmpty()) {
					mongo_.put(currentMongoClient, new MongoClient(new ServerAddress(host, Integer.valueOf(port)), MONGO_OPTIONS));					
				}
				else {					
					final MongoClientURI mongoUri = new MongoClientURI("mongodb://" + host + ":" + port + "/?" + options);
					mongo_.put(currentMongoClient, new MongoClient(mongoUri));
				}
			} catch (MongoException e) {
				// Resetting mongo_ to null keeps check() false, so the next construction retries
				// the whole setup.
				mongo_ = null;
				Throwables.printStackTrace(e);
				return;
			} catch (Exception e) {
				mongo_ = null;
				Throwables.printStackTrace(e);
				return;
			}

			// serverStatusコマンドが応答するまで待機し、最後まで失敗したらエラーを出力して終了する
			for (int i = 0; i < 60; i++) {
				MongoClient client = null;
				try {
					client = new MongoClient(new ServerAddress(host, Integer.valueOf(port)), MongoClientOptions.builder()
							.connectTimeout(CONNECT_TIMEOUT).serverSelectionTimeout(1000).build());
					try {
						client.getDB("admin").command(new BasicDBObject("serverStatus", 1));
					}
					catch (MongoTimeoutException e) {
						// i + 1 == 60 only on the last pass, when i = 59.
						if (i + 1 == 60) {
							Throwables.printStackTrace(e);
							// After the last timeout the clients are closed, so the store stays
							// uninitialised and the next construction sets it up again.
							closeMongo();
							return;
						}
						continue;
					}
				}
				finally {
					if (client != null) {
						client.close();
					}
				}
				// Reached only when the probe command returned, because every timeout either
				// continues or returns.
				break;
			}

			// The version from serverStatus goes into info_ for isAvailable to check. A failure
			// here closes the clients.
			try {
				// Getting the version of this MongoDB.
				info_.put("version", getAdminDB().command(new BasicDBObject("serverStatus", 1)).getString("version"));
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				closeMongo();
				return;
			}

			// Check the version of this MongoDB.
			if (!isAvailable()) {
				// An unsupported or unreachable server sets mongo_ back to null, so the store
				// reports itself unavailable.
				closeMongo();
				return;
			}
		}
	}

	/**
	 * 情報を作成します。
	 * @throws Exception 例外
	 */
	private void setupInfo() throws Exception {
		// storage.dbPath is required. A missing directory is created; a failure there is only
		// logged. The full path and its last name segment are recorded, so "/data/store" gives
		// db.path.name "store".
		String dbPath = app_.getProperty("storage.dbPath", "");
		if (dbPath.equals("") == true) {
			throw new Exception("storage.dbPath is invalid");
		}
		File path = new File(dbPath);
		if (path.exists() == false) {
			try {
				path.mkdirs();
			} catch (Exception e) {
				Throwables.printStackTrace(e);
			}
		}
		String name = path.getName();
		info_.put("db.path", path.getPath());
		info_.put("db.path.name", name);

		File tmp = null;
		// mongo.db.tmp.path overrides the environment's storage temp dir. In both cases the
		// directory is created and recorded as db.tmp.path.
		String tmpPath = app_.getProperty("mongo.db.tmp.path");
		if ((tmpPath == null) || tmpPath.equals("")) {
			tmp = env_.getStorageTempDir();
		} else {
			tmp = new File(tmpPath);
		}
		tmp.mkdirs();
		info_.put("db.tmp.path", tmp.getPath());
	}

	/**
	 * setup storage class name
	 */
	private void setStorageClassName() {
		// Uses the runtime class, so a subclass reports its own name.
		info_.put("name", getClass().getSimpleName());
	}

	/**
	 * Returns the minimum supported version of MongoDB.
	 * @return 最低サポートバージョン文字列
	 */
	static String getMinimumSupportedVersion() {
		// Builds "major.minor.0" from the constants, which gives "3.0.0". The patch part is always
		// zero.
		StringBuilder sb = new StringBuilder();
		sb.append(VERSION_MAJOR);
		sb.append(".");
		sb.append(VERSION_MINOR);
		sb.append(".");
		sb.append("0");
		return sb.toString();
	}



	///////////////////////////////////////////////////
	////// Public Method  //////
	///////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String runAdminCommand(String parameter) throws StoreException {
		// The parameter names a command whose value is set to 1. For example, "serverStatus" sends
		// {serverStatus: 1} to the admin database and returns the reply as JSON. On a dropped
		// socket, callers get an empty string instead of JSON.
		DBObject command = new BasicDBObject(parameter, 1);
		try {
			CommandResult result = getAdminDB().command(command);
			return result.toJson();
		}
		catch (MongoSocketReadException e) {
			// 破壊的な操作を行うコマンドでは、完了前に切断されてしまうことが有り得る
			return "";
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String runAdminCommand(Map<String, String> parameters) throws StoreException {
		// Each map entry becomes one field of the command document, with string values. MongoDB
		// reads the first field as the command name, so the map's iteration order matters.
		DBObject commands = new BasicDBObject(parameters);
		try {
			CommandResult result = getAdminDB().command(commands);
			return result.toJson();
		}
		catch (MongoSocketReadException e) {
			// 破壊的な操作を行うコマンドでは、完了前に切断されてしまうことが有り得る
			return "";
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String runCommand(String archive, String parameter) throws StoreException {
		DBObject command = new BasicDBObject(parameter, 1);
		try {
			// Targets the store's database, or its archive database when archive is non-empty.
			// Socket read failures are not special-cased here and become StoreException.
			CommandResult result = getDB(archive).command(command);
			return result.toJson();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String runCommand(String archive, Map<String, String> parameters) throws StoreException {
		DBObject commands = new BasicDBObject(parameters);
		try {
			// Same as the single-field form, but sends every map entry.
			CommandResult result = getDB(archive).command(commands);
			return result.toJson();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}



	///////////////////////////////////////////////////
	////// Close Method  //////
	///////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void close() {
		// Holding the lock keeps close from interleaving with a setup in progress. After close,
		// the next construction reconnects.
		synchronized (LOCK) {
			closeMongo();
		}
	}

	/**
	 * Closes every named client, including those added by addConnection. The finally block clears
	 * the map even if a close throws. Both callers hold LOCK.
	 */
	private void closeMongo() {
		if (mongo_ == null) {
			return;
		}
		try {
			for (MongoClient mongo : mongo_.values()) {
				mongo.close();
			}
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		} finally {
			mongo_ = null;
		}
	}



	///////////////////////////////////////////////////
	////// Configuration Set Method  //////
	///////////////////////////////////////////////////

	/**
	 * 資源ローダの設定ファイルを読み込みます。
	 * @param path 設定パス
	 * @param conf 設定ファイル名
	 */
	protected void loadConfFile(File path, String conf) {
		// A null or empty conf means no hook file is read.
		if (conf == null || conf.equals("")) {
			return;
		}

		Leaf json = null;
		try {
			// The file path is made from the config dir, the Store class name and conf plus ".js".
			// A read failure is logged and leaves json null, so no hooks are set.
			json = Json.loadJsonFromFile(Files.makePath(path, Store.class.getName(), conf + ".js"));
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}
		if (json == null) {
			return;
		}
		// Only the "resource" member is used; each of its keys is a store name.
		setupHooks(json.get("resource"));
	}



	///////////////////////////////////////////////////
	////// Check Method  //////
	///////////////////////////////////////////////////

	/**
	 * check if mongodb is initialized
	 * @return check result
	 */
	private boolean check() {
		// Not null means setup succeeded and close has not run since.
		return (mongo_ != null);
	}

	/**
	 * check if mongodb is available
	 * @return check result
	 */
	@Override
	public boolean isAvailable() {
		// Availability needs a client map, a successful dbStats on the admin database, and a
		// stored version of three dot-separated parts that passes the bounds.
		if (!check()) {
			return false;
		}

		try {
			getAdminDB().command(new BasicDBObject("dbStats", 1));
		} catch (MongoException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		} catch (StoreException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		String version = info_.get("version");
		if (version == null) {
			return false;
		}

		// For example, "3.6.8" splits into 3, 6 and 8 and passes; "4.2" has two parts and fails;
		// "2.6.12" fails the major bound. Non-numeric major or minor parts are caught and give
		// false.
		String[] versions = version.split("\\.");
		if (versions.length != 3) {
			return false;
		}

		int major = 0;
		int minor = 0;
		try {
			major = Integer.valueOf(versions[0]);
			minor = Integer.valueOf(versions[1]);

			return ((major >= VERSION_MAJOR) && (minor >= VERSION_MINOR));
		} catch (Exception e) {
			return false;
		}
	}



	///////////////////////////////////////////////////
	////// Status Method  //////
	///////////////////////////////////////////////////

	/**
	 * 状態情報を取得します。
	 * @return 状態情報マップ
	 * @throws StoreException 例外
	 */
	@Override
	public Map<String, String> getStatus() throws StoreException {
		Map<String, String> status = null;

		// A NullPointerException restarts the loop with a new map after Threads.sleep(1), with no
		// retry limit. Any other exception is logged, and whatever map was filled so far is
		// returned, possibly empty. Every reply value is stored via toString, so nested documents
		// become their string form.
		while (true) {
			status = new HashMap<String, String>();

			try {
				CommandResult result = getDB().command(new BasicDBObject("dbStats", 1));
				if (result != null) {
					for (Map.Entry<String, Object> entry:result.entrySet()) {
						status.put(entry.getKey(), entry.getValue().toString());
					}
				}
			} catch (NullPointerException e) {
				// コマンド実行時にNullPointerExceptionが発生することがあるため、待機して再試行する
				Threads.sleep(1);
				continue;
			} catch (Exception e) {
				Throwables.printStackTrace(e);
			}

			break;
		}

		return status;
	}



	///////////////////////////////////////////////////
	////// Data Handling Method  //////
	///////////////////////////////////////////////////

	/**
	 * get mongodb administrative DB object
	 * @return administrative DB
	 * @throws StoreException Store Exception
	 */
	private DB getAdminDB() throws StoreException {
		// Throws a bare StoreException before setup or after close. Otherwise returns the admin
		// database of the currently selected client.
		if (!check()) {
			throw new StoreException();
		}
		try {
			return mongo_.get(currentMongoClient).getDB("admin");
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * get mongodb database object
	 * @return data base
	 * @throws StoreException Store Exception
	 */
	private DB getDB() throws StoreException {
		return getDB(null);
	}

	/**
	 * get data base
	 * @param archive archive id
	 * @return data base
	 * @throws StoreException Store Exception
	 */
	private DB getDB(String archive) throws StoreException {
		if (!check()) {
			throw new StoreException();
		}

		String name = getName();
		// Example: store "users" with archive "a1" uses database "archive-a1-users". A null or ""
		// archive uses "users".
		if (archive != null && !archive.equals("")) {
			name = ARCHIVE_PREFIX + archive + "-" + name;
		}

		try {
			return mongo_.get(currentMongoClient).getDB(name);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * get data base collection
	 * @param archive archive id
	 * @return data base collection
	 * @throws StoreException Store Exception
	 */
	private DBCollection getDBCollection(String archive) throws StoreException {
		try {
			// Every entry document lives in the "data" collection of the chosen database.
			return getDB(archive).getCollection("data");
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * get basic database object
	 * @param id id
	 * @return basic db object
	 * @throws StoreException Store Exception
	 */
	private BasicDBObject getObject(String id) throws StoreException {
		return getObject(null, id);
	}

	/**
	 * get basic database object
	 * @param archive archive id
	 * @param id id
	 * @return basic db object
	 * @throws StoreException Store Exception
	 */
	private BasicDBObject getObject(String archive, String id) throws StoreException {
		// Matches the "id" field, not _id. Only the first match is returned, a miss gives null,
		// and the cursor is closed in finally.
		BasicDBObject query = new BasicDBObject("id", id);
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(archive).find(query).limit(1);
			if (cursor.hasNext() == false) {
				return null;
			}
			return (BasicDBObject) cursor.next();
		} catch (Exception e) {
			throw new StoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * save data
	 * @param entry entry
	 * @throws StoreException Store Exception
	 */
	private void save(Entry entry) throws StoreException {
		save(null, entry, null);
	}

	/**
	 * save data
	 * @param entry entry
	 * @param o basic db object
	 * @throws StoreException Store Exception
	 */
	private void save(Entry entry, BasicDBObject o) throws StoreException {
		save(null, entry, o);
	}

	/**
	 * save data
	 * @param archive archive id
	 * @param entry entry
	 * @throws StoreException Store Exception
	 */
	private void save(String archive, Entry entry) throws StoreException {
		save(archive, entry, null);
	}

	/**
	 * save data
	 * @param archive archive id
	 * @param entry entry
	 * @param o basic db object
	 * @throws StoreException Store Exception
	 */
	private void save(String archive, Entry entry, BasicDBObject o) throws StoreException {
		// With a prior document, its _id is passed to MongoUtil.toObject; otherwise null is
		// passed.
		if (o == null) {
			save(archive, MongoUtil.toObject(entry, null));
		} else {
			save(archive, MongoUtil.toObject(entry, o.getObjectId("_id")));
		}
	}

	/**
	 * save data
	 * @param archive archive id
	 * @param o basic db object
	 * @throws StoreException Store Exception
	 */
	private void save(String archive, BasicDBObject o) throws StoreException {
		try {
			// DBCollection.save inserts a document that has no _id and replaces the one with the
			// same _id otherwise. Passing the old _id therefore decides whether an update lands on
			// the existing document.
			getDBCollection(archive).save(o);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * delete data
	 * @param o basic db object
	 * @return result
	 * @throws StoreException Store Exception
	 */
	private boolean deleteObject(BasicDBObject o) throws StoreException {
		return deleteObject(null, o);
	}

	/**
	 * delete data
	 * @param archive archive id
	 * @param o basic db object
	 * @return result
	 * @throws StoreException Store Exception
	 */
	private boolean deleteObject(String archive, BasicDBObject o) throws StoreException {
		DBCollection c = getDBCollection(archive);
		try {
			// getN is the number of removed documents, so the result is true when at least one
			// matched. Every matching document is removed.
			return (c.remove(o).getN() > 0);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * delete data
	 * @param archive archive id
	 * @param id id
	 * @return result
	 * @throws StoreException Store Exception
	 */
	private boolean deleteObject(String archive, String id) throws StoreException {
		DBCollection c = getDBCollection(archive);
		// Removes every document whose "id" equals id.
		DBObject query = BasicDBObjectBuilder.start().add("id", id).get();
		try {
			return (c.remove(query).getN() > 0);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * get contents
	 * @param id id
	 * @param contentHandler contents handler
	 * @throws StoreException Store Exception
	 */
	private void getContents(String id, ContentHandler contentHandler) throws StoreException {
		getContents(null, id, contentHandler);
	}

	/**
	 * get contents
	 * @param archive archive id
	 * @param id id
	 * @param contentHandler contents handler
	 * @throws StoreException Store Exception
	 */
	private void getContents(String archive, String id, ContentHandler contentHandler) throws StoreException {
		// Does nothing for a null handler, or when the store name is not in
		// enableContentsResourceNames_, so such stores never touch GridFS.
		if (contentHandler == null) {
			return;
		}

		if (!enableContentsResourceNames_.contains(getName())) {
			return;
		}

		DB db = getDB(archive);
		try {
			GridFS fs = new GridFS(db);
			// findOne(String) looks up by file name, which saveContents sets to the entry id. A
			// missing file leaves the handler uncalled.
			GridFSDBFile file = fs.findOne(id);
			if (file == null) {
				return;
			}
			contentHandler.stream(file.getInputStream());
		} catch (IOException | MongoException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * save contents
	 * @param entry entry
	 * @param content contents
	 * @throws StoreException Store Exception
	 */
	private void saveContents(Entry entry, InputStream content) throws StoreException {
		saveContents(null, entry, content);
	}

	/**
	 * save contents
	 * @param archive archive id
	 * @param entry entry
	 * @param content contents
	 * @throws StoreException Store Exception
	 */
	private void saveContents(String archive, Entry entry, InputStream content) throws StoreException {
		// A null stream, or a store without contents, skips GridFS entirely.
		if (content == null) {
			return;
		}

		if (!enableContentsResourceNames_.contains(getName())) {
			return;
		}

		DB db = getDB(archive);
		try {
			GridFS fs = new GridFS(db);
			// Files with the same name are removed first, so only the new upload remains under the
			// id. The third createFile argument, true, closes the input stream once it is saved.
			fs.remove(entry.id);
			GridFSInputFile file = fs.createFile(content, entry.id, true);
			file.save();
		} catch (MongoException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * delete contents
	 * @param id id
	 * @throws StoreException Store Exception
	 */
	private void deleteContents(String id) throws StoreException {
		deleteContents(null, id);
	}

	/**
	 * delete contents
	 * @param archive archive id
	 * @param id id
	 * @throws StoreException Store Exception
	 */
	private void deleteContents(String archive, String id) throws StoreException {
		// Uses the same contents gate, then removes every GridFS file named id; nothing happens if
		// there is none.
		if (!enableContentsResourceNames_.contains(getName())) {
			return;
		}

		DB db = getDB(archive);
		try {
			GridFS fs = new GridFS(db);
			fs.remove(id);
		} catch (MongoException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * delete contents
	 * @param archive archive id
	 * @param query query
	 * @throws StoreException Store Exception
	 */
	private void deleteContents(String archive, BasicDBObject query) throws StoreException {
		// Projects only "id", then deletes each matching entry's GridFS files one by one. Entry
		// documents are left in place. Any failure, including a StoreException from the nested
		// call, is wrapped again.
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(archive).find(query, new BasicDBObject("id", true));
			while (cursor.hasNext()) {
				deleteContents(archive, (String) cursor.next().get("id"));
			}
		} catch (Exception e) {
			throw new StoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}



	///////////////////////////////////////////////////
	////// Internal Data Handling Method  //////
	///////////////////////////////////////////////////

	/**
	 * rebuild properties
	 * @param entry entry
	 */
	private static void rebuildProperties(Entry entry) {
		// Strips keys starting with "#", "$", "java$", "date.", "time." or "log." before saving.
		// For example, "#tmp" and "date.created" go while "title" stays.
		Leaf properties = entry.properties;
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext() == true) {
			String key = it.next();
			if (key.startsWith("#") == true
					|| key.startsWith("$") == true
					|| key.startsWith("java$") == true
					|| key.startsWith("date.") == true
					|| key.startsWith("time.") == true
					|| key.startsWith("log.") == true) {
				// Keys are dropped through the iterator rather than by calling remove on
				// properties inside the loop.
				it.remove();
			}
		}
	}

	/**
	 * exists data
	 * @param id id
	 * @return result
	 * @throws StoreException Store Exception
	 */
	private boolean existsObject(String id) throws StoreException {
		// An expired document counts as absent.
		BasicDBObject o = getObject(id);
		if (o == null) {
			return false;
		}
		return !isExpired(o);
	}

	/**
	 * check if is expired
	 * @param exp expiration
	 * @return check result
	 */
	private static boolean isExpired(long exp) {
		// A negative value means no expiry; otherwise the entry is expired once that millisecond
		// time has passed. Example: -1 gives false; exp 1000 at time 2000 gives true; exp equal to
		// the current time gives false.
		return ((0 <= exp) && (exp < System.currentTimeMillis()));
	}

	/**
	 * check if is expired
	 * @param entry entry
	 * @return check result
	 */
	private static boolean isExpired(Entry entry) {
		// Missing "expiration" metadata defaults to -1, so the entry never expires.
		long exp = entry.metadata.getAsLong("expiration", -1);
		return isExpired(exp);
	}

	/**
	 * check if is expired
	 * @param o basic db object
	 * @return check result
	 */
	private static boolean isExpired(BasicDBObject o) {
		return isExpired(MongoUtil.getExpiration(o));
	}

	/**
	 * get expiration query
	 * @return query
	 */
	private static BasicDBObject getExpirationQuery() {
		// Matches documents with no expiration field, or one that is greater than or equal to the
		// current time. That time is read when the query is built, so a cursor keeps that cutoff.
		return (BasicDBObject) QueryBuilder.start().or(
				QueryBuilder.start("data.metadata.expiration").exists(false).get(),
				QueryBuilder.start("data.metadata.expiration").greaterThanEquals(System.currentTimeMillis()).get()
			).get();
	}

	/**
	 * get query
	 * @param filter feed filter
	 * @return query
	 */
	private static BasicDBObject getQuery(FeedFilter filter) {
		BasicDBObject expQuery = getExpirationQuery();

		// Filter keys are placed under "data.property.". The expiration clause is then merged in
		// at top level.
		MongoQueryBuilder builder = new MongoQueryBuilder("data.property.", filter.filters_, filter.priority);
		BasicDBObject query = builder.get();

		// put replaces any value already under the same top-level key.
		for (String key:expQuery.keySet()) {
			query.put(key, expQuery.get(key));
		}

		return query;
	}



	///////////////////////////////////////////////////
	////// Data Handling Method  //////
	///////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Feed list(String archive, FeedFilter filter) throws StoreException {
		try {
			DBCollection collection = getDBCollection(archive);
			// With no filter, every unexpired entry is listed in natural order with no paging or
			// projection.
			if (filter == null) {
				BasicDBObject expQuery = getExpirationQuery();
				DBCursor cursor = collection.find(expQuery);
				return new Feed(cursor);
			}

			BasicDBObject query = getQuery(filter);

			String sortProperty = filter.sortProperty;
			// "" means unsorted and "$natural" is a MongoDB keyword, so neither is encoded. Other
			// names go through MongoUtil.encodeKey.
			if (!sortProperty.equals("") && !sortProperty.equals("$natural")) {
				sortProperty = MongoUtil.encodeKey(sortProperty);
			}

			DBCursor cursor = null;
			if (!filter.idFieldOnly && filter.fields.isEmpty() && filter.metadataFields.isEmpty() && filter.propertyFields.isEmpty()) {
				// on default, we get an object containing all data
				cursor = collection.find(query);
			} else {
				// if a part of full paths is described in fields etc, then we use them for projection
				BasicDBObject fields = new BasicDBObject();

				// idFieldOnly returns only "id", excludes _id, and overrides every other field
				// selection.
				if (filter.idFieldOnly) {
					fields.put("_id", false);
					fields.put("id", true);
				} else {
					// Each field maps to 1 (include) or 0 (exclude) under its data path.
					for (String key:filter.fields.keySet()) fields.put("data." + MongoUtil.encodeKey(key), filter.fields.get(key) ? 1 : 0);
					for (String key:filter.metadataFields.keySet()) fields.put("data.metadata." + MongoUtil.encodeKey(key), filter.metadataFields.get(key) ? 1 : 0);
					for (String key:filter.propertyFields.keySet()) fields.put("data.property." + MongoUtil.encodeKey(key), filter.propertyFields.get(key) ? 1 : 0);
				}

				cursor = collection.find(query, fields);
			}

			// Hints force an index on the named property fields, in ascending order.
			if (!filter.hints.isEmpty()) {
				BasicDBObject hint = new BasicDBObject();
				for (String key:filter.hints) hint.put("data.property." + MongoUtil.encodeKey(key), 1);
				cursor = cursor.hint(hint);
			}

			// A negative startIndex or numberOfItems leaves skip or limit unset. For example,
			// startIndex 20 with numberOfItems 10 gives the third page of ten.
			if (filter.startIndex >= 0) {
				cursor.skip(filter.startIndex);
			}
			if (filter.numberOfItems >= 0) {
				cursor.limit(filter.numberOfItems);
			}
			if (sortProperty.equals("") == false) {
				String key = sortProperty;
				// "id" and "$natural" sort at top level; any other key sorts under data.property.
				// Order is ascending unless reverseSort is set.
				if ((sortProperty.equals("id") == false) && (sortProperty.equals("$natural") == false)) {
					key = "data.property." + key;
				}
				cursor.sort(new BasicDBObject(key, filter.reverseSort ? -1 : 1));
			}
			// The open cursor goes to Feed and is not closed here.
			return new Feed(cursor);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long lastModified() throws StoreException {
		// Always 0; this store tracks no modification time.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Entry get(String id, ContentHandler contentHandler) throws StoreException {
		return get(id, contentHandler, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Entry getWithExpired(String id) throws StoreException {
		// Passes no handler, so contents are never streamed.
		return get(id, null, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public Entry get(String id, ContentHandler contentHandler, boolean skipExpired) throws StoreException {
		// Looks only in the main database. An expired entry, unless skipExpired is set, still
		// fires noticeReading but returns null without streaming contents.
		BasicDBObject o = getObject(id);
		if (o == null) {
			return null;
		}
		Entry entry = MongoUtil.toEntry(o);

		if (!skipExpired && isExpired(entry)) {
			noticeReading(entry);
			return null;
		}
		getContents(entry.id, contentHandler);
		noticeReading(entry);

		return entry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String post(Entry entry, InputStream content, long contentLength) throws StoreException {
		// A missing id is generated, using the optional "id.format" metadata.
		if (entry.id == null || entry.id.equals("")) {
			entry.id = newId(entry.getMetadata("id.format"));
		}

		// 既存のエントリを削除する
		delete(entry.id);

		// The delete above fires its own deleting and deleted hooks first. Posting hooks then see
		// the full properties before stripping, and contents are written before the document.
		noticePosting(entry);
		rebuildProperties(entry);
		saveContents(entry, content);
		save(entry);

		// A StoreException from either write skips this hook.
		noticePosted(entry);

		return entry.id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(Entry entry, InputStream content, long contentLength) throws StoreException {
		// Expired targets are left untouched.
		put(entry, content, contentLength, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putWithExpired(Entry entry) throws StoreException {
		// Writes even onto an expired document, and never saves contents.
		put(entry, null, -1, true);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void put(Entry entry, InputStream content, long contentLength, boolean skipExpired) throws StoreException {
		// The existing document is fetched so its _id can be reused. Hooks and stripping run
		// before the expiry test, so an expired target still gets noticeUpdating and noticeUpdated
		// although nothing is written.
		BasicDBObject object = getObject(entry.id);
		noticeUpdating(entry);
		rebuildProperties(entry);
		// The branches differ only in whether contents are saved. A missing document is saved
		// without a prior _id.
		if (content != null) {
			if (object != null) {
				if (!skipExpired && isExpired(object)) {
					noticeUpdated(entry);
					return;
				}

				saveContents(entry, content);
				save(entry, object);
				noticeUpdated(entry);
			} else {
				saveContents(entry, content);
				save(entry);
				noticeUpdated(entry);
			}
		} else {
			if (object != null) {
				if (!skipExpired && isExpired(object)) {
					noticeUpdated(entry);
					return;
				}

				save(entry, object);
				noticeUpdated(entry);
			} else {
				save(entry);
				noticeUpdated(entry);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete(String id) throws StoreException {
		// noticeDeleting always fires. Contents and noticeDeleted follow only when a document was
		// removed; a miss returns false after only the deleting hook.
		noticeDeleting(id);
		if (deleteObject(null, id)) {
			deleteContents(id);
			noticeDeleted(id);
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete(String archive, String id, boolean deleting, boolean deleted, boolean contents) throws StoreException {
		// The flags choose which hooks fire and whether GridFS contents go too. Contents are
		// removed only if a document was.
		if (deleting) {
			noticeDeleting(id);
		}
		if (deleteObject(archive, id)) {
			if (contents) {
				deleteContents(archive, id);
			}
			if (deleted) {
				noticeDeleted(id);
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete(FeedFilter filter) throws StoreException {
		// Deletes from the main database.
		return delete(null, filter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean delete(String archive, FeedFilter filter) throws StoreException {
		// Contents go first because deleteContents finds ids by running this same query against
		// the documents. The query includes the expiration clause, so expired matches remain, and
		// no hooks fire.
		BasicDBObject query = getQuery(filter);
		deleteContents(archive, query);
		return remove(archive, query);
	}

	/**
	 * remove a object
	 * 
	 * @param archive archive id
	 * @param query query
	 * @return result
	 * @throws StoreException Store Exception
	 */
	private boolean remove(String archive, BasicDBObject query) throws StoreException {
		try {
			// True when at least one document matched.
			return (getDBCollection(archive).remove(query).getN() > 0);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteContent(String id) throws StoreException {
		// "" selects the main database, as null does in getDB.
		deleteContents("", id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteAll() throws StoreException {
		try {
			// Drops the whole main database, GridFS files included; archive databases are
			// untouched and no hooks fire.
			DB db = getDB("");
			db.dropDatabase();
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}



	///////////////////////////////////////////////////
	////// Management Method  //////
	///////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(String id) throws StoreException {
		return existsObject(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanup() throws StoreException {
		// Expired means expiration at least 0 and below the current time, as in isExpired. For
		// each such id, noticeDeleting fires and its contents go. Errors in this phase are logged
		// rather than thrown, and noticeDeleted is never fired.
		BasicDBObject query = (BasicDBObject) QueryBuilder.start("data.metadata.expiration").greaterThanEquals(0).lessThan(System.currentTimeMillis()).get();

		DBCursor cursor = null;
		try {
			cursor = getDBCollection("").find(query, new BasicDBObject("id", true));
			try {
				while (cursor.hasNext()) {
					String id = (String) cursor.next().get("id");
					noticeDeleting(id);
					deleteContents("", id);
				}
			} catch (Exception e) {
				throw new StoreException(e);
			}
		} catch (Throwable e) {
			Throwables.printStackTrace(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		// The query keeps its original cutoff, so documents that expire after the scan are left
		// for the next run.
		deleteObject("", query);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void repair() throws StoreException {
		repairDatabase("");
	}

	/** repairDatabaseコマンド */
	private static final DBObject REPAIR_COMMAND = BasicDBObjectBuilder.start()
			.add("repairDatabase", 1)
			.add("preserveClonedFilesOnFailure", true)
			.get();

	/**
	 * メンテナンスコマンドを実行します
	 * 
	 * @param archive archive id
	 * @throws StoreException Store Exception
	 */
	private void repairDatabase(String archive) throws StoreException {
		try {
			// preserveClonedFilesOnFailure asks the server to keep its cloned files if the repair
			// fails.
			getDB(archive).command(REPAIR_COMMAND);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long count(String archive, FeedFilter filter) throws StoreException {
		// Computed as two server counts, total minus expired. Example: 10 documents, 3 of them
		// with expiration before the current time, gives 7. Documents without an expiration field
		// never match $lt, so they count as live.
		if (filter == null) {
			BasicDBObject expiredQuery = new BasicDBObject();
			expiredQuery.put("data.metadata.expiration", new BasicDBObject("$lt", System.currentTimeMillis()));
			return count(archive, new BasicDBObject(), null) - count(archive, expiredQuery, null);
		}

		MongoQueryBuilder builder = new MongoQueryBuilder("data.property.", filter.filters_, filter.priority);
		BasicDBObject query = builder.get();

		// The filter is copied into a new object, so adding the bound leaves the first query
		// unchanged. The hint applies only to the first count.
		BasicDBObject expiredQuery = new BasicDBObject(query);
		expiredQuery.put("data.metadata.expiration", new BasicDBObject("$lt", System.currentTimeMillis()));

		BasicDBObject hint = null;
		if (!filter.hints.isEmpty()) {
			hint = new BasicDBObject();
			for (String key:filter.hints) hint.put("data.property." + MongoUtil.encodeKey(key), 1);
		}

		return count(archive, query, hint) - count(archive, expiredQuery, null);
	}

	/**
	 * do count
	 * 
	 * @param archive archive id
	 * @param query query
	 * @param hint hint
	 * @return long count
	 * @throws StoreException Store Exception
	 */
	@SuppressWarnings("resource")
	private long count(String archive, BasicDBObject query, BasicDBObject hint) throws StoreException {
		DBCursor cursor = null;
		try {
			DBCollection collection = getDBCollection(archive);
			// cursor.count() counts every match, ignoring skip and limit. The cursor is closed in
			// finally.
			cursor = (hint != null ? collection.find(query).hint(hint) : collection.find(query));
			return cursor.count();
		} catch (Exception e) {
			throw new StoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Boolean> getIndexes(String archive) throws StoreException {
		// TreeMap keeps the names sorted.
		Map<String, Boolean> indexes = new TreeMap<String,Boolean>();

		List<DBObject> info = null;
		DBCollection collection = getDBCollection(archive);
		try {
			info = collection.getIndexInfo();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}

		if (info == null) {
			return indexes;
		}

		for (DBObject o:info) {
			// Index entries without a "key" document are skipped.
			BasicDBObject keys = (BasicDBObject) o.get("key");
			if (keys == null) {
				continue;
			}

			Boolean order = null;
			StringBuilder sb = new StringBuilder();
			// Key names are joined with "|", with data.metadata. or data.property. removed before
			// decoding. The Boolean is taken from the first key alone: true when it is 1. Example:
			// {data.property.a: 1, data.property.b: -1} maps the decoded "a|b" to true. Indexes
			// that differ only in direction share a name, so the later one wins.
			for (String key:keys.keySet()) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				if (key.startsWith("data.metadata.")) {
					sb.append(MongoUtil.decodeKey(key.substring("data.metadata.".length())));
				} else if (key.startsWith("data.property.")) {
					sb.append(MongoUtil.decodeKey(key.substring("data.property.".length())));
				} else {
					sb.append(MongoUtil.decodeKey(key));
				}

				if (order == null) {
					order = keys.getInt(key) == 1;
				}
			}

			if (sb.length() == 0) {
				continue;
			}

			indexes.put(sb.toString(), order);
		}

		return indexes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dropIndexes() throws StoreException {
		// Drops every index on the main "data" collection except the one on _id.
		getDBCollection("").dropIndexes();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ensureIdIndex(String archive, boolean order) throws StoreException {
		// The id index sits on the top-level "id" field, hence the empty prefix.
		ensureIndex("", archive, "id", order);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dropIdIndex(String archive) throws StoreException {
		// Both directions are dropped because the caller gives none; a missing one is ignored.
		dropIndex("", archive, "id", true);
		dropIndex("", archive, "id", false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ensureMetadataIndex(String archive, String key, boolean order) throws StoreException {
		ensureIndex("data.metadata.", archive, key, order);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void ensurePropertyIndex(String archive, String key, boolean order) throws StoreException {
		ensureIndex("data.property.", archive, key, order);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dropMetadataIndex(String archive, String key, boolean order) throws StoreException {
		dropIndex("data.metadata.", archive, key, order);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dropPropertyIndex(String archive, String key, boolean order) throws StoreException {
		dropIndex("data.property.", archive, key, order);
	}

	/**
	 * ensure index
	 * 
	 * @param doc document
	 * @param archive archive id
	 * @param key key
	 * @param order true if this is ascending order
	 * @throws StoreException Store Exception
	 */
	private void ensureIndex(String doc, String archive, String key, boolean order) throws StoreException {
		// A "|"-separated key makes a compound index with every part in the same direction.
		// Example: prefix "data.property.", key "a|b", order false gives {data.property.a: -1,
		// data.property.b: -1} after encodeKey.
		BasicDBObject keys = null;
		if (key.contains("|")) {
			keys = new BasicDBObject();
			for (String s:key.split("\\|")) {
				keys.put(doc + MongoUtil.encodeKey(s), (order ? 1 : -1));
			}
		} else {
			keys = new BasicDBObject(doc + MongoUtil.encodeKey(key), (order ? 1 : -1));
		}
		ensureIndex(archive, keys);
	}

	/** バックグラウンドでインデックスを作成するオプション */
	private static final DBObject INDEX_OPTION_BACKGROUND = new BasicDBObject("background", true);

	/**
	 * ensure index
	 * 
	 * @param archive archive id
	 * @param keys basic db object
	 * @throws StoreException Store Exception
	 */
	private void ensureIndex(String archive, BasicDBObject keys) throws StoreException {
		try {
			DBCollection collection = getDBCollection(archive);
			// The index is requested as a background build.
			collection.createIndex(keys, INDEX_OPTION_BACKGROUND);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * drop index
	 * 
	 * @param doc document
	 * @param archive archive id
	 * @param key key
	 * @param order true if this is ascending order
	 * @throws StoreException Store Exception
	 */
	private void dropIndex(String doc, String archive, String key, boolean order) throws StoreException {
		// Rebuilds the same key document as ensureIndex, so only an index with matching parts and
		// direction is dropped.
		BasicDBObject keys = null;
		if (key.contains("|")) {
			keys = new BasicDBObject();
			for (String s:key.split("\\|")) {
				keys.put(doc + MongoUtil.encodeKey(s), (order ? 1 : -1));
			}
		} else {
			keys = new BasicDBObject(doc + MongoUtil.encodeKey(key), (order ? 1 : -1));
		}
		dropIndex(archive, keys);
	}

	/**
	 * drop index
	 * 
	 * @param archive archive id
	 * @param keys basic db object
	 * @throws StoreException Store Exception
	 */
	private void dropIndex(String archive, BasicDBObject keys) throws StoreException {
		try {
			getDBCollection(archive).dropIndex(keys);
		} catch (MongoCommandException e) {
			// A missing index (error code 27, IndexNotFound, or the message "index not found") is
			// tolerated, so dropping an absent index is a no-op. Any other command error is rethrown.
			String message = e.getErrorMessage();
			if (e.getErrorCode() == 27) {
				return;
			} else if (message == null) {
				throw new StoreException(e);
			} else if (message.equals("index not found") == false) {
				throw new StoreException(e);
			}
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * configures Resource Hooks
	 *
	 * @param resourceConfiguration resource configuration
	 */
	protected void setupHooks(Leaf resourceConfiguration) {
		// Each key names a store; its "hook" member lists objects with a "className".
		for (String name:resourceConfiguration.keySet()) {
			setupHooks(name, resourceConfiguration.get(name).get("hook"));
		}
	}

	/**
	 * configure Hooks
	 *
	 * @param name store name
	 * @param hooks hook list
	 */
	@SuppressWarnings("unchecked")
	protected void setupHooks(String name, Leaf hooks) {
		// Each class must be a StoreHook subclass with an accessible no-argument constructor. A
		// bad entry is logged and skipped while the rest still load. Hooks register under the
		// configured name, so one file can set hooks for several stores.
		for (int i = 0; i < hooks.size(); i++) {
			String className = null;
			try {
				className = hooks.get(i).getAsString("className");
				Class<? extends StoreHook> c = Class.forName(className).asSubclass(StoreHook.class);
				addHook(name, c.newInstance());
			} catch (Exception e) {
				Throwables.printStackTrace(e);
			}
		}
	}

	public void addHook(String name, StoreHook hook) {
		// The store name is set before adding. Duplicates are not checked, so adding the same hook
		// twice notifies it twice.
		hook.setStoreName(name);
		getHooks(name).add(hook);
	}

	public void addHook(StoreHook hook) {
		// Registers under this store's own name.
		hook.setStoreName(getName());
		getHooks().add(hook);
	}

	public List<StoreHook> getHooks(String name) {
		// Creates the list on first request. The live list is returned, so adding to it registers
		// hooks directly.
		if (hooks_.containsKey(name) == false) {
			hooks_.put(name, new ArrayList<StoreHook>());
		}
		return hooks_.get(name);
	}

	public List<StoreHook> getHooks() {
		return getHooks(getName());
	}

	protected void noticeReading(Entry entry) {
		// Hooks run in registration order. An exception from a hook stops the remaining hooks and
		// the calling operation.
		for (StoreHook hook:getHooks()) {
			hook.storeReading(entry);
		}
	}

	/**
	 * Fired by post before properties are stripped.
	 */
	protected void noticePosting(Entry entry) {
		for (StoreHook hook:getHooks()) {
			hook.storePosting(entry);
		}
	}

	/**
	 * Fired by post after contents and document are saved.
	 */
	protected void noticePosted(Entry entry) {
		for (StoreHook hook:getHooks()) {
			hook.storePosted(entry);
		}
	}

	/**
	 * Fired by put before the existence and expiry checks.
	 */
	protected void noticeUpdating(Entry entry) {
		for (StoreHook hook:getHooks()) {
			hook.storeUpdating(entry);
		}
	}

	/**
	 * Fired by put on every path, including expired targets where nothing is saved.
	 */
	protected void noticeUpdated(Entry entry) {
		for (StoreHook hook:getHooks()) {
			hook.storeUpdated(entry);
		}
	}

	/**
	 * Fired by delete(id), by the flagged delete when asked, and by cleanup for each expired id.
	 */
	protected void noticeDeleting(String id) {
		for (StoreHook hook:getHooks()) {
			hook.storeDeleting(id);
		}
	}

	/**
	 * Fired only after a document was actually removed.
	 */
	protected void noticeDeleted(String id) {
		for (StoreHook hook:getHooks()) {
			hook.storeDeleted(id);
		}
	}

	private String newId(String format) {
		String id = null;
		synchronized (LOCK) {
			// The id is hex time, hex thread id and a counter. Example: time 255, thread 1, token
			// 7 gives "ff_1_7". The token wraps from 99 to 0, so one instance repeats an id only
			// if one thread takes more than 100 ids in the same millisecond.
			id = Long.toHexString(System.currentTimeMillis()) + "_" + Long.toHexString(Thread.currentThread().getId()) + "_" + idToken_;
			idToken_++;
			if (idToken_ > 99) {
				idToken_ = 0;
			}
		}
		// With a non-empty format, the raw id is bound to "<store name>.id", and the result of
		// EL.eval on the format becomes the id.
		if ((format != null) && (!format.equals(""))) {
			Properties bind = new Properties();
			bind.setProperty(getName() + ".id", id);
			id = EL.eval(format, bind);
		}
		return id;
	}

	@Override
	public void postLocal(Entry entry) throws StoreException {
		// Unlike post, this fires no hooks, deletes no existing entry and strips no properties.
		if (entry.id == null || entry.id.equals("")) {
			entry.id = newId(entry.getMetadata("id.format"));
		}
		save(entry);
	}

	@Override
	public boolean existsLocal(String id) throws StoreException {
		// Expired entries count as absent, as in exists.
		return existsObject(id);
	}


	/* 明示的なAPIコール
	 */
	@Override
	public void nativeEnableTTL(int sec) throws StoreException {
		// A TTL index on "exp": the server deletes a document once its "exp" date is more than sec
		// seconds in the past. Documents without a date there are kept. This is the native
		// documents' field, not data.metadata.expiration.
		getDBCollection(null).createIndex(
				new BasicDBObject("exp", 1),
				new BasicDBObject("expireAfterSeconds", sec));
	}

	@Override
	public boolean nativeExistId(String id) throws StoreException {
		// Matches _id, the key the native methods write, unlike getObject's "id".
		BasicDBObject o = new BasicDBObject();
		o.put("_id", id);
		DBCursor cursor = null;
		try {
			cursor = getDBCollection(null).find(o).limit(1);
			if (cursor.hasNext() && cursor.next() != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new StoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	@Override
	public long nativeCount(Map<String, String> map) throws StoreException {
		// Map values are strings, so only string-typed fields can match.
		BasicDBObject o = new BasicDBObject(map);
		try {
			return getDBCollection(null).count(o);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public List<String> nativeGet(Map<String, String> map, int skip, int limit) throws StoreException {
		List<String> result = new ArrayList<String>();
		BasicDBObject o = new BasicDBObject(map);
		DBCursor cursor = null;
		try {
			// Returns each match's _id cast to String. A non-string _id fails the cast and becomes
			// StoreException.
			cursor = getDBCollection(null).find(o).skip(skip).limit(limit);
			while (cursor.hasNext()) {
				result.add((String) cursor.next().get("_id"));
			}
		} catch (Exception e) {
			throw new StoreException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return result;
	}

	@Override
	public void nativePost(String id, Map<String, String> map, Date exp) throws StoreException {
		// save replaces any document with the same _id. exp is stored as a Date so the TTL index
		// can act on it.
		BasicDBObject o = new BasicDBObject(map);
		o.put("_id", id);
		o.put("exp", exp);
		getDBCollection(null).save(o);
	}

	@Override
	public void nativePost(StoreDBList list) throws StoreException {
		// Returning early means execute never runs with no operations.
		if (list.isEmpty()) {
			return;
		}

		// In the ordered bulk, each remove by _id runs before its insert, giving replace semantics
		// per object. An error stops the later operations. exp is added only when non-null.
		BulkWriteOperation op = getOrderedBulkWriteOperation();
		for (StoreDBObject object:list) {
			String objectId = object.getObjectId();
			op.find(new BasicDBObject("_id", objectId)).remove();
			BasicDBObject o = new BasicDBObject(object.getMap()).append("_id", objectId);
			Date exp = object.getExpiration();
			if (exp != null) {
				o.append("exp",exp);
			}
			op.insert(o);
		}
		op.execute();
	}

	@Override
	public void nativeDelete(Map<String, String> map) throws StoreException {
		BasicDBObject o = new BasicDBObject(map);
		// Removes every document matching all the map's string fields; an empty map matches every
		// document.
		getDBCollection(null).remove(o);
	}

	@Override
	public void nativeDelete(StoreDBList list) throws StoreException {
		if (list.isEmpty()) {
			return;
		}
		// One remove per object id, run as a single ordered batch.
		BulkWriteOperation op = getOrderedBulkWriteOperation();
		for (StoreDBObject object:list) {
			String objectId = object.getObjectId();
			op.find(new BasicDBObject("_id", objectId)).remove();
		}
		op.execute();
	}

	@Override
	public void nativeFind(Map<String, String> map, StoreCallback callback, int skip, int limit) throws StoreException {
		DBCursor cursor = null;
		try{
			DBCollection collection = getDBCollection(null);
			// A negative skip or limit leaves it unset. Each document becomes a StoreDBObject
			// keyed by its _id string, with every field, _id included, stored via getString, and
			// is passed to callback in cursor order. Exceptions are not wrapped here.
			cursor = collection.find(new BasicDBObject(map));
			if (skip >= 0) {
				cursor.skip(skip);
			}
			if (limit >= 0) {
				cursor.limit(limit);
			}

			Iterator<DBObject> it = cursor.iterator();
			BasicDBObject object;
			StoreDBObject o;
			while (it.hasNext()) {
				object = (BasicDBObject) it.next();
				o = new StoreDBObject(object.getString("_id"));
				for (String key:object.keySet()) {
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

	private BulkWriteOperation getOrderedBulkWriteOperation() throws StoreException {
		// Built on the main "data" collection.
		return getDBCollection(null).initializeOrderedBulkOperation();
	}

	@Override
	public void createIndex(IndexKey indexKey) throws StoreException {
		try {
			DBCollection collection = getDBCollection(null);
			// Uses the same background option as ensureIndex.
			collection.createIndex(indexKey.get(), INDEX_OPTION_BACKGROUND);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	@Override
	public void dropIndex(IndexKey indexKey) throws StoreException {
		try {
			getDBCollection(null).dropIndex(indexKey.get());
		} catch (MongoCommandException e) {
			// Tolerates a missing index, as dropIndex(archive, keys) does.
			String message = e.getErrorMessage();
			if (e.getErrorCode() == 27) {
				return;
			} else if (message == null) {
				throw new StoreException(e);
			} else if (message.equals("index not found") == false) {
				throw new StoreException(e);
			}
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}



	///////////////////////////////////////////////////
	////// Administration Method  //////
	///////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addConnection(String name, String host, int port) throws StoreException {
		try {
			// Adds or replaces a named client using MONGO_OPTIONS. Replacing a name does not close
			// the old client. Before setup the map is null, and the call fails with
			// StoreException.
			mongo_.put(name, new MongoClient(new ServerAddress(host, port), MONGO_OPTIONS));
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void switchConnection(String name) {
		// Unknown names are ignored. The switch applies to every instance and every later lookup,
		// admin commands included.
		if (!mongo_.containsKey(name)) {
			return;
		}
		currentMongoClient = name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void defaultConnection() {
		// Switches all instances back to the client stored as "default".
		if (currentMongoClient.equals("default")) {
			return;
		}
		currentMongoClient = "default";
	}
}
