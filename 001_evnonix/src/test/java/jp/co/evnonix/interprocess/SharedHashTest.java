package jp.co.evnonix.interprocess;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SharedHashTest {
	@Test
	public void valuesSeenByASecondInstance() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("shash").toFile();
		SharedHash first = new SharedHash("unit", dir);
		first.clear();
		first.put("a", "1");
		first.put("b", "2");
		SharedHash second = new SharedHash("unit", dir);
		assertEquals("1", second.get("a"));
		assertTrue(second.containsKey("b"));
		// a change is seen once the file's modification time differs from the last one read
		Thread.sleep(50);
		second.put("c", "3");
		assertEquals("3", first.get("c"));
		assertTrue(new File(dir, "itatshash_unit").exists());

		// A value that can't be written leaves the stored pairs in the file.
		SharedHash third = new SharedHash("other", dir);
		third.put("z", "1");
		third.put("a", null);
		assertEquals("1", new SharedHash("other", dir).get("z"));
		assertFalse(third.containsKey("a"));
	}
}
