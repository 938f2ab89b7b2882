package jp.co.evnonix.debonair;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.evnonix.leaf.Leaves;
import jp.co.evnonix.util.DateTimes;
import stubs.MongodStandIn;

/** SimpleStore (SimpleMongoStore) against the MongoDB stand-in started in this JVM. */
public class SimpleStoreTest {
	@BeforeClass
	public static void standIn() throws Exception {
		assertTrue(MongoStandIn.PORT > 0);
		// Content files go to a new temporary directory, so runs don't share files.
		SimpleStore.setContentsPath(java.nio.file.Files.createTempDirectory("contents").toFile());
		SimpleStore.enableContentsResourceName("sdocs");
		SimpleStore.enableArchiveResourceName("sdocs");
	}

	static SimpleStore fresh(String name) throws Exception {
		SimpleStore store = SimpleStore.open(name);
		store.deleteAll();
		return store;
	}

	static SimpleEntry entry(String... pairs) {
		SimpleEntry e = new SimpleEntry();
		for (int i = 0; i < pairs.length; i += 2) {
			e.setProperty(pairs[i], pairs[i + 1]);
		}
		return e;
	}

	static List<String> names(SimpleFeed feed) {
		List<String> names = new ArrayList<String>();
		for (SimpleEntry e : feed) {
			names.add(e.getProperty("n"));
		}
		// Unlike MongoStoreTest.names, this one does not close the feed.
		return names;
	}

	@Test
	public void entriesContentFilterAndExpiry() throws Exception {
		SimpleStore store = fresh("sdocs");
		assertTrue(store.isAvailable());
		assertEquals("sdocs", store.getStatus().get("db"));
		byte[] bytes = "content".getBytes("UTF-8");
		String id = store.post(entry("n", "1", "name", "item-1"), new ByteArrayInputStream(bytes), bytes.length);
		store.post(entry("n", "2", "name", "item-2"));
		store.post(entry("n", "3", "name", "other"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("1", store.get(id, out).getProperty("n"));
		assertEquals("content", out.toString("UTF-8"));
		// put with a content file that doesn't exist must throw SimpleStoreException.
		assertThrows(SimpleStoreException.class, () -> store.put(store.get(id), new File("no-such-content")));

		SimpleFeedFilter filter = new SimpleFeedFilter();
		filter.addPropertyMatchCase("name", "item-", SimpleMatchCase.PREFIX_MATCH);
		filter.sortProperty = "n";
		filter.reverseSort = true;
		// The prefix matches item-1 and item-2 but not "other"; sorting by n in reverse gives 2,
		// 1.
		assertEquals(List.of("2", "1"), names(store.list(filter)));
		// a case added to a clone leaves the original alone
		String query = filter.toQueryString();
		filter.clone().addPropertyMatchCase("name", "x", SimpleMatchCase.MATCH);
		assertEquals(query, filter.toQueryString());
		assertEquals(2, store.count(filter));

		SimpleEntry old = entry("n", "old");
		// An expiration one second in the past hides the entry from get and count: four entries
		// are stored but count is 3, while getWithExpired still finds it.
		old.metadata.put("expiration", System.currentTimeMillis() - 1000);
		String expired = store.post(old);
		assertNull(store.get(expired));
		assertNotNull(store.getWithExpired(expired));
		assertEquals(3, store.count());

		assertTrue(store.delete(expired));
		assertNull(store.getWithExpired(expired));
		// Deleting by the prefix filter removes entries 1 and 2, so only 3 remains.
		assertTrue(store.delete(filter));
		assertEquals(List.of("3"), names(store.list()));

		int before = store.getIndexes().size();
		store.ensureIdIndex(true);
		store.dropIdIndex();
		assertEquals(before, store.getIndexes().size());

		SimpleEntry listed = entry("n", "4");
		listed.properties.put("tags", Leaves.toLeaf(List.of("a", "b")));
		// The tags list reads back by index, and index 1 gives "b".
		assertEquals("b", store.get(store.post(listed)).properties.get("tags").getAsString(1));
	}

	@Test
	public void archiveRestoreAndDeleteArchive() throws Exception {
		SimpleStore store = fresh("sdocs");
		byte[] bytes = "kept".getBytes("UTF-8");
		String id = store.post(entry("n", "1"), new ByteArrayInputStream(bytes), bytes.length);
		store.archive(id);
		// The archive name is the current year and month in "yyyyMM" form.
		String archive = DateTimes.format("yyyyMM");
		// Database name lists are cached, so the cache is cleared before archives() and
		// existsArchive are asked about the new archive.
		SimpleStore.clearDatabaseNamesCaches();
		assertEquals(0, store.count());
		// get by id still finds the archived entry, with its "archive" metadata set, while the
		// live store's count is 0.
		assertEquals(archive, store.get(id).getMetadata("archive"));
		assertTrue(store.archives().contains(archive));
		assertTrue(store.existsArchive(archive));
		assertEquals(1, store.count(archive));

		// Restoring brings back both the entry and its content: the live count goes 0→1 and the
		// archive count 1→0.
		store.restoreArchive(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("1", store.get(id, out).getProperty("n"));
		assertEquals("kept", out.toString("UTF-8"));
		assertEquals(1, store.count());
		assertEquals(0, store.count(archive));

		store.deleteArchive(archive);
		// Cleared again, so that existsArchive sees the deleted database gone.
		SimpleStore.clearDatabaseNamesCaches();
		assertFalse(store.existsArchive(archive));
	}

	@Test
	public void hooksFromConf() throws Exception {
		SimpleStore store = fresh("hooked");
		RecordingHooks.CALLS.clear();
		String id = store.post(entry("n", "1"));
		store.put(store.get(id));
		store.delete(id);
		// containsAll checks only that every simple hook fired, not their order.
		assertTrue(RecordingHooks.CALLS.toString(), RecordingHooks.CALLS.containsAll(List.of("simple posting", "simple posted",
				"simple updating", "simple updated", "simple deleting", "simple deleted")));
	}

	@Test
	public void shutdownServerStopsTheServer() throws Exception {
		MongodStandIn other = new MongodStandIn();
		int port = other.start("127.0.0.1", 0);
		SimpleStore.closeAll();
		SimpleStore.setMongoPort(port);
		try {
			assertTrue(SimpleStore.open("service").isAvailable());
			SimpleStore.shutdownServer();
			boolean refused = false;
			// Tries to connect up to 50 times, 100 ms apart (about 5 seconds); the first refused
			// connection shows the server is down.
			for (int i = 0; i < 50 && !refused; i++) {
				Thread.sleep(100);
				try (Socket socket = new Socket("127.0.0.1", port)) {
				} catch (Exception e) {
					refused = true;
				}
			}
			assertTrue(refused);
		} finally {
			SimpleStore.closeAll();
			SimpleStore.setMongoPort(MongoStandIn.PORT);
		}
	}
}
