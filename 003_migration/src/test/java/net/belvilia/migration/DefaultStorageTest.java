/*
 * Posts a site into the current Store, then writes legacy data, transaction and job entries, plus
 * an "archives" setting, into a file store under the temp directory's "01" folder. It runs the
 * "PJS" 1.0.0 migration over that directory and checks the migrated job, transaction and content.
 * Composition links chain job → transaction → data, and pjs.site.id ties the job to the site
 * posted first.
 */
package net.belvilia.migration;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyStore;
import jp.co.evnonix.debonair.Store;

/** G1: a print job server's default (file) storage into the current Store. */
public class DefaultStorageTest {
	@Test
	public void migratesJobTransactionAndData() throws Exception {
		Migrations.startTarget();
		Entry site = new Entry();
		site.setProperty("cf.mode", "FormPrint");
		site.setProperty("cf.opt.Sd", "A4");
		String siteId = Store.open("site").post(site);

		File dir = java.nio.file.Files.createTempDirectory("pjs").toFile();
		// "01" is the folder name that the default-storage check in ArgumentsTest requires.
		LegacyStore.setStoragePath(new File(dir, "01"));
		byte[] bytes = "input data".getBytes("UTF-8");
		String dataId = LegacyStore.open("data").post(new LegacyEntry(), new ByteArrayInputStream(bytes), bytes.length);
		LegacyEntry transaction = new LegacyEntry();
		transaction.setMetadata("composition", "[data:" + dataId + "]");
		transaction.setProperty("cf.mode", "FormPrint");
		transaction.setProperty("cf.home", "C:/old");
		String transactionId = LegacyStore.open("transaction").post(transaction);
		LegacyEntry job = new LegacyEntry();
		job.setMetadata("composition", "[transaction:" + transactionId + "]");
		job.setProperty("pjs.site.id", siteId);
		// a collect job that failed on its printer goes back to the site's printer mode
		job.setProperty("cf.mode", "FormCollect");
		job.setProperty("cf.result.code", "-1");
		job.setProperty("pjs.printer.id", "p-1");
		job.setProperty("job.output", "Printer A");
		job.setProperty("in.name", "in.csv");
		job.setProperty("job.status", "done");
		String jobId = LegacyStore.open("job").post(job);
		// The setting uses the fixed id "archives", with deletion turned off.
		LegacyEntry setting = new LegacyEntry("archives");
		setting.setProperty("delete.enable", "false");
		LegacyStore.open("setting").post(setting);

		String out = Migrations.run("PJS", "1.0.0", dir.getPath());
		assertTrue(out, out.contains("SUCCESS JOBS: 1"));
		assertTrue(out, out.contains("]: OK [" + jobId + "]"));

		Entry migrated = Store.open("job").get(jobId);
		// The job's last.transaction.id must come from its composition, and job.status is dropped.
		assertEquals(transactionId, migrated.getProperty("last.transaction.id"));
		assertFalse(migrated.properties.containsKey("job.status"));
		assertEquals("admin", migrated.getProperty("pjs.usergroup.id"));
		// The job's result code of -1 sends it back to the site's FormPrint mode, with output type
		// printer, job.output moved to cf.opt.#, and Sd A4 taken from the site.
		assertEquals("FormPrint", migrated.getProperty("cf.mode"));
		assertEquals("printer", migrated.getProperty("cf.out.type"));
		assertEquals("Printer A", migrated.getProperty("cf.opt.#"));
		assertEquals("A4", migrated.getProperty("cf.opt.Sd"));
		Entry migratedTransaction = Store.open("transaction").get(transactionId);
		// cf.home is removed from the transaction, and the data content carries over unchanged.
		assertFalse(migratedTransaction.properties.containsKey("cf.home"));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertNotNull(Store.open("data").get(dataId, content));
		assertEquals("input data", content.toString("UTF-8"));
	}
}
