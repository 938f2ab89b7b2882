/*
 * Covers the lang helpers: Throwables appending stack traces to a dump file, and Classes reading a
 * jar's implementation version and the calling method's name. It also checks Strings escaping and
 * searching, and Numbers recognising numeric text such as exponent notation.
 */
package jp.co.evnonix.lang;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class LangTest {
	@Test
	public void throwablesDumpToFile() throws Exception {
		File dump = File.createTempFile("dump", ".log");
		dump.delete();
		Throwables.setDumpPath(dump);
		try {
			Throwables.printStackTrace(new IllegalStateException("first"));
			Throwables.printStackTrace(new IllegalStateException("second"));
		} finally {
			// Clearing the path in finally keeps later tests from writing into this file.
			Throwables.setDumpPath(null);
		}
		String text = new String(java.nio.file.Files.readAllBytes(dump.toPath()), "UTF-8");
		assertTrue(text.contains("IllegalStateException: first"));
		assertTrue(text.indexOf("second") > text.indexOf("first"));
	}

	@Test
	public void classes() throws Exception {
		assertEquals("4.13.2", Classes.getImplVersion(org.junit.Test.class));
		assertEquals("classes", Classes.getCurrentMethodName());
	}

	@Test
	public void strings() {
		assertEquals("a\"b\\n", Strings.escape("a\"b\n").replace("\\\"", "\"").replace("\\\\", "\\"));
		assertEquals("a\"b\n", Strings.unescape(Strings.escape("a\"b\n")));
		// findFirstOf returns the index of the first character from the set, here the dot at 2.
		assertEquals(2, Strings.findFirstOf("ab.c[", ".["));
		assertEquals("=value", Strings.substringIndexOf("key=value", "="));
		assertTrue(Strings.isEmpty(null));
		assertTrue(Numbers.isN("1e3"));
		assertFalse(Numbers.isN("x"));
	}
}
