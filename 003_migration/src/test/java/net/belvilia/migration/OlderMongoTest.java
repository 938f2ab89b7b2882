package net.belvilia.migration;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.SimpleEntry;
import jp.co.evnonix.debonair.SimpleStore;
import jp.co.evnonix.debonair.Store;
import stubs.MongodStandIn;

/** G2: an older print job server's MongoDB (read through SimpleStore) from a second stand-in. */
public class OlderMongoTest {
	@Test
	public void migratesAndShutsTheSourceDown() throws Exception {
		Migrations.startTarget();
		Entry site = new Entry();
		site.setProperty("cf.mode", "FormCast");
		// The source job below carries this id as pjs.site.id, so its site exists in the target.
		String siteId = Store.open("site").post(site);

		File dir = java.nio.file.Files.createTempDirectory("pjs10").toFile();
		// The directory is passed to the migration as its third argument.
		new File(dir, "mongodb").mkdirs();
		int port = new MongodStandIn().start("127.0.0.1", 0);
		SimpleStore.setMongoHost("127.0.0.1");
		SimpleStore.setMongoPort(port);
		SimpleStore.setContentsPath(new File(dir, "mongodb-contents"));
		SimpleStore.enableContentsResourceName("data");
		byte[] bytes = "older data".getBytes("UTF-8");
		String dataId = SimpleStore.open("data").post(new SimpleEntry(), new ByteArrayInputStream(bytes), bytes.length);
		SimpleEntry transaction = new SimpleEntry();
		// Composition links one entry to another as "[resource:id]"; the job below links to this
		// transaction the same way.
		transaction.setMetadata("composition", "[data:" + dataId + "]");
		transaction.setProperty("cf.result.message", "old");
		String transactionId = SimpleStore.open("transaction").post(transaction);
		SimpleEntry job = new SimpleEntry();
		job.setMetadata("composition", "[transaction:" + transactionId + "]");
		job.setProperty("pjs.site.id", siteId);
		job.setProperty("cf.mode", "FormCast");
		job.setProperty("in.name", "in.csv");
		String jobId = SimpleStore.open("job").post(job);

		String out = Migrations.run("PJS", "10.04.0", dir.getPath(), "127.0.0.1", String.valueOf(port));
		assertTrue(out, out.contains("SUCCESS JOBS: 1"));
		assertTrue(out, out.contains("]: OK [" + jobId + "]"));
		// A connection that succeeds means the source still listens and reaches fail; the expected
		// path is the IOException, which is swallowed.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			fail("the source server is still running");
		} catch (java.io.IOException e) {
		}

		assertEquals(transactionId, Store.open("job").get(jobId).getProperty("last.transaction.id"));
		// The old runtime's result message must not survive the migration.
		assertFalse(Store.open("transaction").get(transactionId).properties.containsKey("cf.result.message"));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertNotNull(Store.open("data").get(dataId, content));
		assertEquals("older data", content.toString("UTF-8"));
	}
}
