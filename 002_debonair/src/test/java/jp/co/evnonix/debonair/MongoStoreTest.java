package jp.co.evnonix.debonair;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.MongoClient;

import jp.co.evnonix.leaf.Leaves;
import jp.co.evnonix.leaf.NullLeaf;
import stubs.MongodStandIn;

/** Store (MongoStore) against the MongoDB stand-in started in this JVM. */
public class MongoStoreTest {
	@BeforeClass
	public static void standIn() {
		// Touching PORT forces MongoStandIn's static setup to run first, so the server is up and
		// Store is initialised before any test here; the assert checks that a real port came back.
		assertTrue(MongoStandIn.PORT > 0);
	}

	/**
	 * Opens the named store and empties it, so a test starts from zero entries whatever an earlier
	 * test or run left behind.
	 */
	static Store fresh(String name) throws Exception {
		Store store = Store.open(name);
		store.deleteAll();
		return store;
	}

	/**
	 * Pairs are read as name, value, name, value; entry("n", "1", "name", "item-1") sets n=1 and
	 * name=item-1. An odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
	 */
	static Entry entry(String... pairs) {
		Entry e = new Entry();
		for (int i = 0; i < pairs.length; i += 2) {
			e.setProperty(pairs[i], pairs[i + 1]);
		}
		return e;
	}

	static List<String> names(Feed feed) {
		List<String> names = new ArrayList<String>();
		for (Entry e : feed) {
			names.add(e.getProperty("n"));
		}
		// The feed is closed only after every entry has been read, so callers get the full list of
		// "n" values in feed order.
		feed.close();
		return names;
	}

	@Test
	public void initAvailabilityStatusInfo() throws Exception {
		Store store = Store.open("service");
		assertTrue(store.isAvailable());
		assertEquals("5.0.0", Store.getVersion());
		assertTrue(Store.getDatabasePath().endsWith("mongo-db"));
		assertEquals("MongoStore", Store.getInfo().get("name"));
		assertEquals("service", store.getStatus().get("db"));
		assertNotNull(Store.getEnvironment());
		assertSame(store, Store.open("service"));
	}

	@Test
	public void contentKeptOnlyForEnabledStores() throws Exception {
		byte[] bytes = "pdf bytes".getBytes("UTF-8");
		// "docs" is the store name MongoStandIn enabled for content, so the posted bytes are kept
		// and streamed back into out by get(id, out).
		Store docs = fresh("docs");
		String id = docs.post(entry("n", "1"), new ByteArrayInputStream(bytes), bytes.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("1", docs.get(id, out).getProperty("n"));
		assertEquals("pdf bytes", out.toString("UTF-8"));
		Entry updated = docs.get(id);
		updated.setProperty("n", "2");
		docs.put(updated);
		assertEquals("2", docs.get(id).getProperty("n"));
		assertTrue(docs.delete(id));
		assertNull(docs.get(id));
		assertFalse(docs.exists(id));
		// a content file that can't be read fails the post or put
		java.io.File missing = new java.io.File("no-such-content");
		assertThrows(StoreException.class, () -> docs.post(entry("n", "3"), missing));
		assertThrows(StoreException.class, () -> docs.put(updated, missing));

		// "plain" was not enabled for content, so its bytes are dropped: get still returns the
		// entry but writes nothing, leaving out at size 0.
		Store plain = fresh("plain");
		String other = plain.post(entry("n", "1"), new ByteArrayInputStream(bytes), bytes.length);
		out.reset();
		assertNotNull(plain.get(other, out));
		assertEquals(0, out.size());
	}

	@Test
	public void listCountDeleteWithFilter() throws Exception {
		Store store = fresh("filtered");
		// Posted out of order (3, 1, 4, 2), so only the sort can produce ascending output; "4" is
		// named "other" and the "item-" prefix filter therefore matches three entries.
		for (String n : new String[] { "3", "1", "4", "2" }) {
			store.post(entry("n", n, "name", n.equals("4") ? "other" : "item-" + n));
		}
		FeedFilter filter = new FeedFilter();
		filter.addPropertyMatchCase("name", "item-", MatchCase.PREFIX_MATCH);
		filter.sortProperty = "n";
		assertEquals(3, store.count(filter));
		// a case added to a clone leaves the original alone
		String query = filter.toQueryString();
		filter.clone().addPropertyMatchCase("name", "x", MatchCase.MATCH);
		assertEquals(query, filter.toQueryString());
		assertEquals(List.of("1", "2", "3"), names(store.list(filter)));
		// Reversed, the three matches come as 3, 2, 1 and numberOfItems 2 cuts them to 3, 2;
		// startIndex 2 then skips two and leaves 1.
		filter.reverseSort = true;
		filter.numberOfItems = 2;
		assertEquals(List.of("3", "2"), names(store.list(filter)));
		filter.startIndex = 2;
		assertEquals(List.of("1"), names(store.list(filter)));

		FeedFilter not = new FeedFilter();
		// NOT_MATCH on "other" excludes entry 4 only, so 3 of the 4 entries count.
		not.addPropertyMatchCase("name", "other", MatchCase.NOT_MATCH);
		assertEquals(3, store.count(not));
		FeedFilter partial = new FeedFilter();
		// PARTIAL_MATCH finds "em-2" inside "item-2" only; deleting by this filter then takes the
		// count from 4 to 3.
		partial.addPropertyMatchCase("name", "em-2", MatchCase.PARTIAL_MATCH);
		assertEquals(List.of("2"), names(store.list(partial)));
		assertTrue(store.delete(partial));
		assertEquals(3, store.count());
	}

	@Test
	public void expiredEntriesHiddenAndCleanedUp() throws Exception {
		Store store = fresh("expiring");
		Entry e = entry("n", "old");
		// Expiration is a millisecond time one second in the past, so the entry is already expired
		// when posted: get, list and count hide it, getWithExpired still finds it, and only
		// cleanup removes it.
		e.metadata.put("expiration", System.currentTimeMillis() - 1000);
		String id = store.post(e);
		store.post(entry("n", "new"));
		assertNull(store.get(id));
		assertNotNull(store.getWithExpired(id));
		assertEquals(List.of("new"), names(store.list()));
		assertEquals(1, store.count());
		store.cleanup();
		assertNull(store.getWithExpired(id));
	}

	@Test
	public void archiveDatabases() throws Exception {
		Store store = fresh("arch");
		// A raw MongoClient writes straight into the database "archive-a1-arch", which the store
		// reads as its archive "a1": count() stays 0 while count("a1") sees the one entry.
		MongoClient client = new MongoClient("127.0.0.1", MongoStandIn.PORT);
		try {
			Entry e = entry("n", "archived");
			e.id = "a-1";
			client.getDB("archive-a1-arch").getCollection("data").save(MongoUtil.toObject(e, null));
		} finally {
			client.close();
		}
		assertEquals(0, store.count());
		assertEquals(1, store.count("a1"));
		assertEquals(List.of("archived"), names(store.list("a1")));
		FeedFilter all = new FeedFilter();
		assertTrue(store.delete("a1", all));
		assertEquals(0, store.count("a1"));
	}

	@Test
	public void indexes() throws Exception {
		Store store = fresh("indexed");
		store.post(entry("n", "1"));
		store.ensurePropertyIndex("name");
		// Index keys are matched by containing "name", not by exact key; the message argument
		// prints all indexes if the check fails.
		assertTrue(store.getIndexes().toString(), store.getIndexes().keySet().stream().anyMatch(k -> k.contains("name")));
		store.dropPropertyIndex("name");
		assertFalse(store.getIndexes().keySet().stream().anyMatch(k -> k.contains("name")));
		// ensureIdIndex must add exactly one index and dropIdIndex must remove it, bringing the
		// count back to before.
		int before = store.getIndexes().size();
		store.ensureIdIndex(true);
		assertEquals(before + 1, store.getIndexes().size());
		store.dropIdIndex();
		assertEquals(before, store.getIndexes().size());
	}

	@Test
	public void nativeOperations() throws Exception {
		Store store = fresh("native");
		Map<String, String> map = new HashMap<String, String>();
		map.put("kind", "k");
		store.nativePost("x1", map, new Date());
		assertTrue(store.nativeExistId("x1"));
		Map<String, String> query = new HashMap<String, String>();
		query.put("kind", "k");
		assertEquals(1, store.nativeCount(query));
		assertEquals(List.of("x1"), store.nativeGet(query, 0, 10));
		List<String> found = new ArrayList<String>();
		// nativeFind hands each match to the callback; with one stored object the collected ids
		// equal nativeGet's list.
		store.nativeFind(query, o -> found.add(o.getObjectId()), 0, 10);
		assertEquals(List.of("x1"), found);
		store.nativeDelete(query);
		assertFalse(store.nativeExistId("x1"));
		// Deleting with an empty StoreDBList must complete without an exception.
		store.nativeDelete(new StoreDBList());
	}

	@Test
	public void arrayPropertiesAndNullMatch() throws Exception {
		Store store = fresh("arrays");
		Entry e = entry("n", "1");
		// tags holds a nested list, so "tags[1][0]" reaches "b" inside the inner list.
		e.properties.put("tags", Leaves.toLeaf(List.of("a", List.of("b"))));
		e.properties.put("ownerId", new NullLeaf());
		String id = store.post(e);
		assertEquals("b", store.get(id).properties.query("tags[1][0]").asString());
		store.post(entry("n", "2", "ownerId", "x"));
		FeedFilter notNull = new FeedFilter();
		// Entry 1 stores ownerId as a NullLeaf; NOT_MATCH against "null" excludes it and leaves
		// only entry 2.
		notNull.addPropertyMatchCase("ownerId", "null", MatchCase.NOT_MATCH);
		assertEquals(List.of("2"), names(store.list(notNull)));
	}

	@Test
	public void hooksFromConf() throws Exception {
		Store store = fresh("hooked");
		// CALLS is static and also filled by other tests, so it is cleared before this store's
		// calls are compared.
		RecordingHooks.CALLS.clear();
		String id = store.post(entry("n", "1"));
		store.put(store.get(id));
		store.delete(id);
		// post first deletes any entry of the same id, which announces the deletion
		assertEquals(List.of("mongo deleting", "mongo posting", "mongo posted", "mongo updating", "mongo updated",
				"mongo deleting", "mongo deleted"), RecordingHooks.CALLS);
	}

	@Test
	public void secondConnection() throws Exception {
		MongodStandIn second = new MongodStandIn();
		int port = second.start("127.0.0.1", 0);
		try {
			Store store = fresh("conn");
			store.addConnection("second", "127.0.0.1", port);
			store.switchConnection("second");
			try {
				store.post(entry("n", "there"));
				assertEquals(1, store.count());
			} finally {
				// Restored in finally so that later tests reach the default server even if an
				// assert fails; count is then 0, since the post went to the second server.
				store.defaultConnection();
			}
			assertEquals(0, store.count());
		} finally {
			second.stop();
		}
	}

	@Test
	public void adminAndStoreCommands() throws Exception {
		Store store = Store.open("service");
		// Both commands return JSON text, so the checks look for substrings; the Map form sends
		// the document {ping: "1"}.
		assertTrue(store.runAdminCommand("serverStatus").contains("\"version\""));
		assertTrue(store.runCommand("dbStats").contains("\"db\": \"service\""));
		Map<String, String> ping = new HashMap<String, String>();
		ping.put("ping", "1");
		assertTrue(store.runAdminCommand(ping).contains("\"ok\""));
	}
}
