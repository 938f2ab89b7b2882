/*
 * Exercises LegacyStore, a file-backed entry store with optional content, on the shared storage
 * root. It covers posting and reading content plainly or gzipped, filtered, sorted and paged
 * listing, archiving, expiry with background cleanup, and hooks loaded from configuration.
 * MessageQueue and Inbox dispatch and ObjectStore are tested too. The StorageReporter and
 * StorageUpdater commands are checked through their captured standard output.
 */
package jp.co.evnonix.debonair;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.evnonix.debonair.interprocess.ObjectStore;
import jp.co.evnonix.debonair.localstorage.StorageReporter;
import jp.co.evnonix.debonair.localstorage.StorageUpdater;
import jp.co.evnonix.debonair.mq.Inbox;
import jp.co.evnonix.debonair.mq.MessageQueue;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.util.Environment;

/** The file store on the root the tools use: $CREATEFORM_V11/var/storage/01. */
public class LegacyStoreTest {
	/**
	 * Every store opened below lives under this directory, so entries can persist between runs;
	 * the tests that count entries first call deleteAll.
	 */
	static final File ROOT = new File(new Environment().getVarDir(), "storage/01");

	@BeforeClass
	public static void root() {
		// Set once before any test, since each LegacyStore.open below places its store under this
		// path.
		LegacyStore.setStoragePath(ROOT);
	}

	/**
	 * Builds an entry from alternating property names and values; for example, entry("n", "1")
	 * sets n to 1.
	 */
	static LegacyEntry entry(String... pairs) {
		LegacyEntry e = new LegacyEntry();
		for (int i = 0; i < pairs.length; i += 2) {
			e.setProperty(pairs[i], pairs[i + 1]);
		}
		return e;
	}

	/**
	 * Collects each entry's n property in feed order, so listings compare as plain lists.
	 */
	static List<String> ids(LegacyFeed feed) {
		List<String> ids = new ArrayList<String>();
		for (LegacyEntry e : feed) {
			ids.add(e.getProperty("n"));
		}
		return ids;
	}

	@Test
	public void contentRoundTripAndGzip() throws Exception {
		LegacyStore store = LegacyStore.open("contents");
		byte[] bytes = "some content".getBytes("UTF-8");
		String id = store.post(entry("kind", "doc"), new ByteArrayInputStream(bytes), bytes.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("doc", store.get(id, out).getProperty("kind"));
		assertEquals("some content", out.toString("UTF-8"));
		out.reset();
		store.getAsGzip(id, out);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		Streams.transfer(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())), plain);
		assertEquals("some content", plain.toString("UTF-8"));
		assertTrue(store.delete(id));
		assertNull(store.get(id));
	}

	@Test
	public void listWithFilterSortPagingAndCount() throws Exception {
		LegacyStore store = LegacyStore.open("filtered");
		store.deleteAll();
		for (String n : new String[] { "3", "1", "4", "2" }) {
			// Entry 4 is named other, so the prefix filter keeps only 1, 2 and 3.
			store.post(entry("n", n, "name", n.equals("4") ? "other" : "item-" + n));
		}
		LegacyFeedFilter filter = new LegacyFeedFilter();
		filter.addPropertyMatchCase("name", "item-", LegacyMatchCase.PREFIX_MATCH);
		filter.sortProperty = "n";
		assertEquals(3, store.count(filter));
		assertEquals(List.of("1", "2", "3"), ids(store.list(filter)));
		filter.reverseSort = true;
		filter.numberOfItems = 2;
		assertEquals(List.of("3", "2"), ids(store.list(filter)));
		// startIndex skips the first two of the reversed order, 3 and 2, leaving only 1 even
		// though two items are allowed.
		filter.startIndex = 2;
		assertEquals(List.of("1"), ids(store.list(filter)));
		// The unfiltered count still includes the entry the filter excluded.
		assertEquals(4, store.count());
	}

	@Test
	public void archiveRestoreAndDeleteArchive() throws Exception {
		LegacyStore store = LegacyStore.open("archived");
		String id = store.post(entry("n", "1"));
		store.archive(id);
		assertFalse(store.archives().isEmpty());
		// Archiving records the archive name in the entry's metadata; restoring clears it to an
		// empty string.
		String archive = store.get(id).getMetadata("archive");
		assertTrue(store.archives().contains(archive));
		assertEquals(1, store.count(archive));
		store.restoreArchive(id);
		assertEquals("1", store.get(id).getProperty("n"));
		assertEquals("", store.get(id).getMetadata("archive"));
		store.deleteArchive(archive);
		assertFalse(store.archives().contains(archive));
	}

	static long files(File dir) throws Exception {
		try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(dir.toPath())) {
			return paths.filter(java.nio.file.Files::isRegularFile).count();
		}
	}

	@Test
	public void expiredEntriesHiddenThenCleanedUp() throws Exception {
		LegacyStore store = LegacyStore.open("expiring");
		store.deleteAll();
		LegacyEntry e = entry("n", "1");
		// Expiration is an absolute time in milliseconds, 300 ms ahead, so the sleep below passes
		// it.
		e.metadata.put("expiration", System.currentTimeMillis() + 300);
		byte[] bytes = "expiring content".getBytes("UTF-8");
		String id = store.post(e, new ByteArrayInputStream(bytes), bytes.length);
		String kept = store.post(entry("n", "2"));
		File contents = new File(ROOT, "v2/data/expiring/content");
		assertEquals(1, files(contents));
		Thread.sleep(500);
		assertNull(store.get(id));
		// getWithExpired still finds the entry until cleanup removes it, while get, list and count
		// already hide it.
		assertNotNull(store.getWithExpired(id));
		assertEquals(List.of("2"), ids(store.list()));
		assertEquals(1, store.count());
		// the entry block is rebuilt 3 s after a write; it then lists the expired entry for cleanup
		store.put(store.get(kept));
		// cleanup is called up to 100 times, 200 ms apart, until the expired content file is gone.
		for (int i = 0; i < 100 && files(contents) > 0; i++) {
			Thread.sleep(200);
			store.cleanup();
		}
		assertEquals(0, files(contents));
		assertNull(store.getWithExpired(id));
		assertNotNull(store.get(kept));
	}

	@Test
	public void hooksFromConf() throws Exception {
		// RecordingHooks keeps its calls in a static list, so it is cleared before this run.
		RecordingHooks.CALLS.clear();
		LegacyStore store = LegacyStore.open("hooked");
		String id = store.post(entry("n", "1"));
		store.put(store.get(id));
		store.delete(id);
		assertEquals(List.of("legacy posting", "legacy posted", "legacy updating", "legacy updated",
				"legacy deleting", "legacy deleted"), RecordingHooks.CALLS);
	}

	/** Waits up to 5 s for a dispatched message, then stops the inbox's polling. */
	static void awaitThenShutdown(Inbox inbox, List<String> got) throws InterruptedException {
		// shutdown in finally stops the polling even if the wait is interrupted.
		try {
			for (int i = 0; i < 100 && got.isEmpty(); i++) {
				Thread.sleep(50);
			}
		} finally {
			inbox.shutdown();
		}
	}

	@Test
	public void messageQueueAndInbox() throws Exception {
		MessageQueue queue = new MessageQueue("unit");
		queue.push(entry("n", "first"));
		queue.push(entry("n", "second"));
		assertEquals("first", queue.pop().getProperty("n"));
		assertEquals("second", queue.pop().getProperty("n"));
		// Messages pop in push order, and an empty queue yields null.
		assertNull(queue.pop());

		final List<String> got = new ArrayList<String>();
		Inbox inbox = new Inbox();
		inbox.addHandler("inbox", message -> got.add(message.getProperty("n")));
		new MessageQueue("inbox").push(entry("n", "hello"));
		// accept starts polling the registered names; the handler runs in the background, so the
		// helper waits for got to fill.
		inbox.accept();
		awaitThenShutdown(inbox, got);
		assertEquals(List.of("hello"), got);

		// a name added after accept is not polled and stops no other queue
		got.clear();
		inbox.accept();
		inbox.addHandler("late", message -> got.add("late"));
		new MessageQueue("inbox").push(entry("n", "again"));
		awaitThenShutdown(inbox, got);
		assertEquals(List.of("again"), got);
	}

	@Test
	public void objectStore() throws Exception {
		ObjectStore objects = new ObjectStore();
		objects.put("numbers", new ArrayList<Integer>(List.of(1, 2, 3)));
		assertEquals(List.of(1, 2, 3), objects.get("numbers"));
	}

	/**
	 * Runs the task with standard output redirected to a UTF-8 buffer, restores the old stream in
	 * finally, and returns what was printed.
	 */
	static String capture(Runnable run) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void reporterAndUpdater() throws Exception {
		LegacyStore store = LegacyStore.open("reported");
		store.deleteAll();
		store.post(entry("n", "1"));
		String gone = store.post(entry("n", "2"));
		store.post(entry("n", "3"));
		store.delete(gone);
		// posts and deletes reach the entry blocks through the inbox, in the background
		String section = "";
		// The report is polled up to 100 times, 100 ms apart, until the section from the
		// [reported] header on shows two available entries.
		for (int i = 0; i < 100 && !section.contains("available: 2"); i++) {
			Thread.sleep(100);
			String report = capture(() -> new StorageReporter().run(ROOT.getPath()));
			section = report.substring(report.indexOf("[reported]"));
		}
		assertTrue(section, section.contains("available: 2\nexpired: 0"));

		// The updater prints the store header followed by updated, and afterwards the two
		// remaining entries still count.
		String updated = capture(() -> new StorageUpdater().run(ROOT.getPath()));
		assertTrue(updated, updated.contains("[reported]\nupdated"));
		assertEquals(2, LegacyStore.open("reported").count());
		// A path that is not a directory yields only the error line.
		assertEquals("storage path not found or not directory\n", capture(() -> new StorageUpdater().run("/nonexistent")));
	}
}
