/*
 * Stores entries for one named store across storage nodes held in a ring that every instance
 * shares, and picks the node for each entry by its id. The first instance loads a JSON
 * configuration, builds the ring, loads hooks per resource and registers a local master node;
 * later instances reuse that ring. Writes, reads and deletes go to the node chosen for the id,
 * while listing, last-modified, archive listing, cleanup and delete-all visit every node. Hooks
 * registered under the store's name are told before and after posts, updates and deletes, and
 * after reads.
 */
package jp.co.evnonix.debonair;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.evnonix.debonair.localstorage.LocalStorageNode;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.json.Json;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.text.EL;
import jp.co.evnonix.util.Environment;
import jp.co.evnonix.util.MD5;

public class DefaultStore extends LegacyStore {
	/**
	 * Static, so the ring and its nodes are shared by every store instance; it stays null until
	 * the first constructor runs.
	 */
	static LegacyRing<LegacyStorageNode> nodeRing_;
	/**
	 * Hook lists keyed by store or resource name, shared across all instances.
	 */
	static Map<String, List<LegacyStoreHook>> hooks_ = Collections.synchronizedMap(new HashMap<String, List<LegacyStoreHook>>());
	/**
	 * Per-instance counter appended to generated ids, kept within 0..99.
	 */
	int idToken_;
	/**
	 * Guards one-time ring setup and id generation across all instances.
	 */
	static final Object LOCK = new Object();
	/**
	 * Time budget in milliseconds for one cleanup pass.
	 */
	static long deletingExpiration_;

	DefaultStore(String aName, String aConf) {
		super(aName);

		// The lock keeps concurrent first constructions from building two rings; aConf only has
		// effect for the instance that finds the ring null.
		synchronized (DefaultStore.LOCK) {
			if (DefaultStore.nodeRing_ == null) {
				Environment env = new Environment();

				Leaf conf = loadConf(env.getConfPrivateDir(), aConf);

				initialize(conf);

				// The budget is 30000 ms, and the check below keeps it at no less than 10000 ms.
				deletingExpiration_ = 30000;
				if (deletingExpiration_ < 10000)
					deletingExpiration_ = 10000;
			}
		}
	}

	/**
	 * @param aStoreName
	 * @param aHook LegacyStoreHook
	 */
	public void addHook(String aStoreName, LegacyStoreHook aHook) {
		// The store name is set on the hook before it joins that name's list, so a hook can be
		// registered under a name other than this store's.
		aHook.setStoreName(aStoreName);
		getHooks(aStoreName).add(aHook);
	}

	/**
	 * @param aHook LegacyStoreHook
	 */
	public void addHook(LegacyStoreHook aHook) {
		aHook.setStoreName(getName());
		getHooks().add(aHook);
	}

	@Override
	public String runAdminCommand(String anOption) {
		// Admin and command calls do nothing here, and each returns the JSON of an empty HashLeaf.
		return Json.toJson(new HashLeaf());
	}

	@Override
	public String runAdminCommand(Map<String, String> anOptions) {
		return Json.toJson(new HashLeaf());
	}

	@Override
	public String runCommand(String anId, String anOption) {
		return Json.toJson(new HashLeaf());
	}

	@Override
	public String runCommand(String anId, Map<String, String> anOptions) {
		return Json.toJson(new HashLeaf());
	}

	@Override
	public LegacyFeed list(String anArchiveId, LegacyFeedFilter aFilter) {
		// Each node adds its own stream for this store; the filter is kept on the feed and also
		// passed to every node.
		LegacyFeed result = new LegacyFeed();
		result.setFilter(aFilter);

		for (String nodeName : DefaultStore.nodeRing_.nodeNames()) {
			result.addStream(DefaultStore.nodeRing_.getNode(nodeName).getFeedStream(getName(), anArchiveId, aFilter, getIndexProperties()));
		}

		return result;
	}

	@Override
	public long lastModified() {
		// Starts at 0, so with no nodes the result is 0; otherwise it is the largest value any
		// node reports.
		long result = 0;
		long tmp = 0;

		for (String nodeName : DefaultStore.nodeRing_.nodeNames()) {
			tmp = DefaultStore.nodeRing_.getNode(nodeName).lastModified(getName());

			if (result < tmp)
				result = tmp;
		}

		return result;
	}

	String encodeId(String anEntryId) {
		try {
			// For example "a b/c" encodes to "a+b%2Fc" and then becomes "a+b_2Fc", leaving no
			// percent signs; if encoding throws, the id comes back unchanged.
			anEntryId = URLEncoder.encode(anEntryId, "UTF-8");
			anEntryId = anEntryId.replaceAll("%", "_");
		} catch (Exception e) {
		}

		return anEntryId;
	}

	/**
	 * @param anEntryId
	 * @param aHandler LegacyContentHandler
	 * @return LegacyEntry
	 */
	@Override
	public LegacyEntry get(String anEntryId, LegacyContentHandler aHandler) {
		// Returns null when the ring yields no node for the id.
		LegacyStorageNode node = getStorageNodeById(anEntryId);
		if (node == null)
			return null;

		LegacyEntry result = node.readEntry(getName(), anEntryId);

		// Content is streamed to the handler only when one is given, after the entry has been
		// read.
		if (aHandler != null)
			node.readContent(getName(), anEntryId, aHandler);

		// Hooks receive whatever readEntry returned, which may be null.
		noticeReading(result);

		return result;
	}

	/**
	 * Get entry even if expired.
	 * @param anEntryId anEntryId
	 * @return LegacyEntry
	 */
	@Override
	public LegacyEntry getWithExpired(String anEntryId) {
		LegacyStorageNode node = getStorageNodeById(anEntryId);
		if (node == null)
			return null;

		// Unlike get, this also reads expired entries and never streams content.
		LegacyEntry result = node.readEntryWithExpired(getName(), anEntryId);

		noticeReading(result);

		return result;
	}

	/**
	 * @param anEntry
	 * @param anIs
	 * @param aContentLength
	 * @return storeId
	 */
	@Override
	public String post(LegacyEntry anEntry, InputStream anIs, long aContentLength) {
		// A null or empty id is replaced by a generated one, shaped by the "id.format" metadata
		// when it is set.
		if (anEntry.id == null || anEntry.id.equals("")) {
			anEntry.id = newId(anEntry.getMetadata("id.format"));
		}

		// isNotOverridable returns false here, so an existing entry is deleted, with its delete
		// hooks, and then replaced.
		if (exists(anEntry.id)) {
			if (isNotOverridable(getName(), anEntry))
				throw new RuntimeException("[" + getName() + "/" + anEntry.id + "] already exists.");
			else
				delete(anEntry.id);
		}

		LegacyStorageNode node = getStorageNodeById(anEntry.id);

		noticePosting(anEntry);

		// Content is written before the entry so the byte count lands in "content.length" metadata
		// and is saved with the entry; without a stream the entry keeps the metadata it already
		// has.
		if (anIs != null) {
			long totalBytes = node.writeContent(getName(), anEntry.id, anIs, aContentLength);
			anEntry.setMetadata("content.length", String.valueOf(totalBytes));
		}

		node.writeEntry(getName(), anEntry, getIndexType(), getIndexKeys(), getIndexProperties(), getFeedFilter());

		noticePosted(anEntry);

		return anEntry.id;
	}

	static boolean isNotOverridable(String aStoreName, LegacyEntry anEntry) {
		return false;
	}

	@Override
	public void put(LegacyEntry anEntry, InputStream anIs, long aContentLength) {
		// Unlike post, the entry is written before its content and "content.length" is not
		// recomputed; the updating hook runs before the node lookup.
		noticeUpdating(anEntry);

		LegacyStorageNode node = getStorageNodeById(anEntry.id);
		node.readEntry(getName(), anEntry.id);

		node.writeEntry(getName(), anEntry, getIndexType(), getIndexKeys(), getIndexProperties(), getFeedFilter());

		if (anIs != null) {
			node.writeContent(getName(), anEntry.id, anIs, aContentLength);
		}

		noticeUpdated(anEntry);
	}

	@Override
	public void putWithExpired(LegacyEntry anEntry) {
		// A null stream and a length of -1 make this rewrite only the entry.
		this.put(anEntry, null, -1);
	}

	/**
	 * @param anEntryId
	 * @return boolean
	 */
	@Override
	public boolean delete(String anEntryId) {
		// The deleting hook and content removal run before the entry is checked, so for a missing
		// id hooks hear "deleting" but not "deleted" and the call returns false.
		noticeDeleting(anEntryId);

		deleteContent(anEntryId);
		LegacyStorageNode node = getStorageNodeById(anEntryId);
		// Expired entries are found too, so they can still be deleted.
		LegacyEntry entry = node.readEntryWithExpired(getName(), anEntryId);

		if (entry == null) {
			return false;
		}

		boolean result = node.deleteEntry(getName(), anEntryId, getIndexType(), getIndexKeys(), getIndexProperties(), getFeedFilter());

		noticeDeleted(anEntryId);

		return result;
	}

	@Override
	public boolean delete(LegacyFeedFilter aFilter) {
		return delete(null, aFilter);
	}

	/**
	 * @param anArchiveId
	 * @param aFilter
	 * @return boolean
	 */
	@Override
	public boolean delete(String anArchiveId, LegacyFeedFilter aFilter) {
		// Deletes each listed entry directly without calling hooks; returns true if at least one
		// entry was removed and false for an empty feed.
		boolean result = false;

		LegacyFeed feed = list(anArchiveId, aFilter);

		for (LegacyEntry entry : feed) {
			String id = entry.id;

			deleteContent(id);
			LegacyStorageNode node = getStorageNodeById(id);
			// An entry that readEntry no longer returns is skipped after its content has been
			// removed.
			if (node.readEntry(getName(), id) == null)
				continue;

			node.deleteEntry(getName(), id, getIndexType(), getIndexKeys(), getIndexProperties(), getFeedFilter());
			result = true;
		}

		return result;
	}

	@Override
	public void deleteContent(String anEntryId) {
			LegacyStorageNode node = getStorageNodeById(anEntryId);
			node.readEntry(getName(), anEntryId);
			node.deleteContent(getName(), anEntryId);
	}

	@Override
	public void deleteAll() {
		// Each node's deleteAll takes no store name.
		for (String key : DefaultStore.nodeRing_.nodeNames()) {
			DefaultStore.nodeRing_.getNode(key).deleteAll();
		}
	}

	/**
	 * @param anEntryId
	 */
	@Override
	public void archive(String anEntryId) {
		LegacyStorageNode node = getStorageNodeById(anEntryId);
		node.archive(getName(), anEntryId);
	}

	/**
	 * @param anArchiveId
	 */
	@Override
	public void archive(String anArchiveId, LegacyEntry entry, InputStream is) {
	}

	/**
	 * @param anEntryId
	 */
	@Override
	public void restoreArchive(String anEntryId) {
		LegacyStorageNode node = getStorageNodeById(anEntryId);
		node.restoreArchive(getName(), anEntryId);
	}

	/**
	 * @return List
	 */
	@Override
	public List<String> archives() {
		// The TreeSet merges names reported by several nodes into one sorted list with no
		// duplicates.
		Set<String> result = new TreeSet<String>();
		for (String key : DefaultStore.nodeRing_.nodeNames()) {
			result.addAll(DefaultStore.nodeRing_.getNode(key).archives());
		}

		return new ArrayList<String>(result);
	}

	/**
	 * @param anArchiveId
	 */
	@Override
	public void deleteArchive(String anArchiveId) {
		for (String key : DefaultStore.nodeRing_.nodeNames()) {
			DefaultStore.nodeRing_.getNode(key).deleteArchive(anArchiveId);
		}
	}

	@Override
	public void cleanup() {
		// The budget is checked after each delete; once exceeded the whole pass stops. For
		// example, with a 30000 ms budget, if a delete ends 31 s after start, the remaining ids
		// and any later nodes wait for a later call.
		long start = System.currentTimeMillis();
		boolean loop = true;

		for (String key : DefaultStore.nodeRing_.nodeNames()) {
			LegacyStorageNode node = DefaultStore.nodeRing_.getNode(key);

			for (String id : node.expiredEntries(getName())) {
				this.delete(id);
				if (System.currentTimeMillis() - start > DefaultStore.deletingExpiration_) {
					loop = false;
					break;
				}
			}

			// clearExpired runs only for a node whose expired entries all went through delete
			// within the budget.
			if (!loop)
				break;

			node.clearExpired(getName());
		}
	}

	@Override
	public long count(String anArchiveName, LegacyFeedFilter aFilter) {
		// Counts by building the full merged feed across all nodes.
		return list(anArchiveName, aFilter).size();
	}

	@Override
	public boolean exists(String anEntryId) {
		// An entry counts as present when readEntry returns non-null for it.
		return (getStorageNodeById(anEntryId).readEntry(getName(), anEntryId) != null);
	}

	/**
	 * @param aStorageNode LegacyStorageNode
	 */
	protected void registerStorageNode(LegacyStorageNode aStorageNode) {
		// Null nodes are ignored; nodes are keyed in the ring by their own name.
		if (aStorageNode == null)
			return;

		String nodeName = aStorageNode.getName();

		DefaultStore.nodeRing_.addNode(nodeName, aStorageNode);
	}

	protected LegacyStorageNode getStorageNodeById(String anEntryId) {
		// The ring, built with the configured virtual node count, chooses the node for an id;
		// every per-entry operation routes through here.
		return DefaultStore.nodeRing_.getVirtualNode(anEntryId);
	}

	/**
	 * @param anString
	 * @return String
	 */
	protected static String hashCode(String anString) {
		return MD5.hashCode(anString);
	}

	protected Leaf loadConf(File aPath, String aName) {
		// Configuration is read from the private conf directory under jp.co.evnonix.debonair.Store
		// as the name plus ".js"; any read or parse failure is printed and replaced with
		// Leaf.NULL_LEAF.
		File f = Files.makePath(aPath, "jp.co.evnonix.debonair.Store", aName + ".js");

		Leaf result;
		try {
			result = Json.loadJsonFromFile(f);
		} catch (Exception e) {
			Throwables.printStackTrace(e);

			result = Leaf.NULL_LEAF;
		}

		return result;
	}

	/**
	 * @param anConf Leaf
	 */
	protected void initialize(Leaf anConf) {
		Leaf storageConf = anConf.get("storage");

		// The ring must be created here before the master node is registered below, since
		// registerStorageNode adds to it.
		initialize(anConf.get("resource"), storageConf);

		Leaf nodes = storageConf.get("node");
		// The master node's settings are also recorded in the storage configuration as a local
		// node at the storage path.
		Leaf masterNodeConf = nodes.put("master", new HashLeaf());

		masterNodeConf.put("type", "local");
		masterNodeConf.put("storagePath", getStoragePath());

		// master node 定義。
		registerStorageNode(new LocalStorageNode("master", getStoragePath()));
	}

	/**
	 * @param aResourceConf Leaf
	 * @param aStorageConf Leaf
	 */
	protected void initialize(Leaf aResourceConf, Leaf aStorageConf) {
		setupStorageNodes(aStorageConf);
		setupHooks(aResourceConf);
	}

	/**
	 * @param conf Leaf
	 */
	protected void setupStorageNodes(Leaf conf) {
		// "virtualNodes" defaults to 1 when absent.
		nodeRing_ = new LegacyRing<LegacyStorageNode>(conf.getAsInt("virtualNodes", 1));
	}

	/**
	 * @param aResourceConf Leaf
	 */
	@SuppressWarnings("unchecked")
	protected void setupHooks(Leaf aResourceConf) {
		Set<String> resources = aResourceConf.keySet();
		Leaf conf;

		// Each resource's "hook" array is loaded under that resource's name, so those hooks land
		// in the resource's list rather than this store's.
		for (String resource : resources) {
			conf = aResourceConf.get(resource);
			setupHooks(resource, conf.get("hook"));
		}
	}

	/**
	 * @param aResourceName String
	 * @param aHooks Leaf
	 */
	@SuppressWarnings("unchecked")
	protected void setupHooks(String aResourceName, Leaf aHooks) {
		Leaf conf;
		Class<? extends LegacyStoreHook> c;
		String className = null;

		// A hook whose class cannot be loaded or instantiated is named and skipped, and the
		// remaining hooks still load. A hook class of another store type is skipped quietly.
		for (int i = 0; i < aHooks.size(); i++) {
			try {
				conf = aHooks.get(i);
				className = conf.getAsString("className");
				c = Class.forName(className).asSubclass(LegacyStoreHook.class);
				addHook(aResourceName, c.newInstance());
			} catch (ClassCastException e) {
			} catch (Exception e) {
				System.err.println("hook " + className + " is not loaded: " + e);
			}
		}
	}

	List<LegacyStoreHook> getHooks(String aName) {
		// Check and insert happen under the map's lock so two threads cannot create separate lists
		// for one name; copy-on-write lists let the notice loops iterate while hooks are added.
		synchronized (DefaultStore.hooks_) {
			if (DefaultStore.hooks_.containsKey(aName) == false) {
				DefaultStore.hooks_.put(aName, new CopyOnWriteArrayList<LegacyStoreHook>());
			}

			return DefaultStore.hooks_.get(aName);
		}
	}

	List<LegacyStoreHook> getHooks() {
		return getHooks(getName());
	}

	protected void noticeReading(LegacyEntry anEntry) {
		// Hooks run in registration order; an exception from a hook is not caught here and reaches
		// the caller of the store operation.
		for (LegacyStoreHook hook : getHooks()) {
			hook.storeReading(anEntry);
		}
	}

	protected void noticePosting(LegacyEntry anEntry) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storePosting(anEntry);
		}
	}

	protected void noticePosted(LegacyEntry anEntry) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storePosted(anEntry);
		}
	}

	protected void noticeUpdating(LegacyEntry anEntry) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storeUpdating(anEntry);
		}
	}

	protected void noticeUpdated(LegacyEntry anEntry) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storeUpdated(anEntry);
		}
	}

	protected void noticeDeleting(String anEntryId) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storeDeleting(anEntryId);
		}
	}

	protected void noticeDeleted(String anEntryId) {
		for (LegacyStoreHook hook : getHooks()) {
			hook.storeDeleted(anEntryId);
		}
	}

	/**
	 * @param anIdFormat
	 * @return String
	 */
	protected synchronized String newId(String anIdFormat) {
		String result = null;
		synchronized (DefaultStore.LOCK) {
			// The id is the time in hex, the thread id in hex and the counter, joined by "_"; at
			// counter 99 the id ends in "_99" and the counter resets to 0, so one instance gives
			// 100 distinct ids per thread per millisecond.
			result = Long.toHexString(System.currentTimeMillis()) + "_" +
				Long.toHexString(Thread.currentThread().getId()) + "_" +
				idToken_;
			idToken_++;
			if (idToken_ > 99)
				idToken_ = 0;
		}

		if (anIdFormat != null && anIdFormat.equals("") == false) {
			// 追加情報を含める。

			// 利用できる値は id のみ。
			Properties bind = new Properties();
			// The generated id is bound under the store name plus ".id" before the format is
			// evaluated with it.
			bind.setProperty(getName() + ".id", result);

			result = EL.eval(anIdFormat, bind);
		}

		return result;
	}
}
