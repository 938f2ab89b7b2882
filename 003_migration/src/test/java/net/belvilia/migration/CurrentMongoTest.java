package net.belvilia.migration;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import stubs.MongodStandIn;

/** G3: a version-11 product's MongoDB, read as Store over the job-store connection, from a second stand-in. */
public class CurrentMongoTest {
	@Test
	public void migratesOverTheSecondConnection() throws Exception {
		Migrations.startTarget();
		File dir = java.nio.file.Files.createTempDirectory("ro11").toFile();
		// The "mongodb" directory is what the storage path check requires for a host-and-port
		// migration.
		new File(dir, "mongodb").mkdirs();
		int port = new MongodStandIn().start("127.0.0.1", 0);

		Store service = Store.open("service");
		service.addConnection("job-store", "127.0.0.1", port);
		service.switchConnection("job-store");
		String dataId;
		try {
			byte[] bytes = "current data".getBytes("UTF-8");
			dataId = Store.open("data").post(new Entry(), new ByteArrayInputStream(bytes), bytes.length);
			// put, not post: a posted transaction would be dispatched by its store hook
			Entry transaction = new Entry("t-1");
			transaction.setMetadata("composition", "[data:" + dataId + "]");
			transaction.setProperty("cf.base", "old");
			Store.open("transaction").put(transaction);
			Entry job = new Entry("j-1");
			job.setMetadata("composition", "[transaction:t-1]");
			job.setProperty("job.id", "old-id");
			job.setProperty("cf.mode", "FormCast");
			Store.open("job").put(job);
		} finally {
			// Switched back in finally, so the migrated entries are later read from the default
			// server; j-1 is absent there before migration.
			service.defaultConnection();
		}
		assertNull(Store.open("job").get("j-1"));

		String out = Migrations.run("RO", "11.0.0", dir.getPath(), "127.0.0.1", String.valueOf(port));
		assertTrue(out, out.contains("SUCCESS JOBS: 1"));
		assertTrue(out, out.contains("]: OK [j-1]"));
		// After migrating, connecting to the source port must fail, because the migration stops
		// the source server.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			fail("the source server is still running");
		} catch (java.io.IOException e) {
		}

		assertEquals("j-1", Store.open("job").get("j-1").getProperty("job.id"));
		// The transaction arrives without cf.base, and the data entry arrives with its content
		// bytes.
		assertFalse(Store.open("transaction").get("t-1").properties.containsKey("cf.base"));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertNotNull(Store.open("data").get(dataId, content));
		assertEquals("current data", content.toString("UTF-8"));
	}
}
