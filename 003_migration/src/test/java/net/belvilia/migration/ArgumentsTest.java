/*
 * Feeds JobMigration.main bad argument sets and compares the message of the exception it throws;
 * error returns null when main returns without one.
 */
package net.belvilia.migration;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ArgumentsTest {
	static String error(String... args) {
		try {
			JobMigration.main(args);
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void argumentChecks() throws Exception {
		// the later checks come after main opened the target store
		Migrations.startTarget();
		// dir holds only plain.txt, so it lacks both the "01" and "mongodb" subdirectories that
		// later checks look for.
		File dir = java.nio.file.Files.createTempDirectory("migration").toFile();
		File plain = new File(dir, "plain.txt");
		plain.createNewFile();
		assertEquals("Error: Arguments is required.", error());
		assertEquals("Error: Product name is invalid. [XYZ]", error("XYZ", "1.0.0", dir.getPath()));
		// Lowercase "pjs" gets past the product check, failing only on version, and shows
		// upper-cased as [PJS].
		assertEquals("Error: Migration product is invalid. [PJS][9.9.9]", error("pjs", "9.9.9", dir.getPath()));
		assertEquals("Error: Storage path is not found. [" + new File(dir, "none").getPath() + "]",
				error("PJS", "1.0.0", new File(dir, "none").getPath()));
		assertEquals("Error: Storage path is not directory. [" + plain.getPath() + "]", error("PJS", "1.0.0", plain.getPath()));
		assertEquals("Error: Storage path is not default storage. [" + new File(dir, "01").getPath() + "]",
				error("PJS", "1.0.0", dir.getPath()));
		// With host and port arguments, version 10.04.0 expects a "mongodb" directory under the
		// storage path.
		assertEquals("Error: Storage path is not mongodb storage. [" + new File(dir, "mongodb").getPath() + "]",
				error("PJS", "10.04.0", dir.getPath(), "127.0.0.1", "1"));
		assertEquals("Error: Storage type is not specified.", error("PJS", "1.0.0", dir.getPath(), "127.0.0.1"));
	}
}
