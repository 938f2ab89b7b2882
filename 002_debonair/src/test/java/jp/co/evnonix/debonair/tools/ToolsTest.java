/*
 * Runs each command-line tool through its static main by reflection, with System.out captured, and
 * checks the printed text. One test goes through a full post, list, put, get, delete cycle on
 * "users". The other covers the errors printed for missing ids, a blank id and a duplicate post.
 */
package jp.co.evnonix.debonair.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The command-line tools through their main, on the file store under $CREATEFORM_V11/var/storage/01. */
public class ToolsTest {
	/**
	 * Swaps System.out for a UTF-8 buffer and restores it in finally, even if main throws. The
	 * cast to Object passes args as the single String[] parameter instead of spreading it as
	 * varargs.
	 */
	static String run(Class<?> tool, String... args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			tool.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(saved);
		}
		return out.toString("UTF-8").trim();
	}

	@Test
	public void postListPutGetDelete() throws Exception {
		// Post prints "posted: users/<id>", and the id is cut from after that prefix.
		String posted = run(Post.class, "users", "name=alice", "age=\"3\"");
		assertTrue(posted, posted.startsWith("posted: users/"));
		String id = posted.substring("posted: users/".length());

		String list = run(List.class, "users");
		assertTrue(list, list.contains(id + ": {"));
		assertTrue(list, list.contains("name: \"alice\""));
		assertTrue(list, list.contains("age: \"3\""));

		assertEquals("updated: users/" + id, run(Put.class, "users", "id=" + id, "age=4"));
		String got = run(Get.class, "users", "id=" + id);
		// The value written by Put shows up in Get's JSON output, and the name set at post time
		// survives the update.
		assertTrue(got, got.contains("\"age\": \"4\""));
		assertTrue(got, got.contains("\"name\": \"alice\""));

		assertEquals("deleted: users/" + id, run(Delete.class, "users", "id=" + id));
		assertEquals("ERROR: users/" + id + " not found.", run(Get.class, "users", "id=" + id));
		assertFalse(run(List.class, "users").contains(id + ":"));
	}

	@Test
	public void checkedMistakes() throws Exception {
		assertEquals("ERROR: users/nope not found.", run(Get.class, "users", "id=nope"));
		assertTrue(run(Put.class, "users", "id=nope", "a=1").startsWith("ERROR: users/nope"));
		assertTrue(run(Delete.class, "users", "id=nope").startsWith("ERROR: users/nope"));
		assertEquals("ERROR: value of [id] is blank.", run(Get.class, "users"));
		assertEquals("posted: users/fixed", run(Post.class, "users", "id=fixed", "a=1"));
		assertEquals("ERROR: users/fixed exists already.", run(Post.class, "users", "id=fixed", "a=2"));
		// Removes "fixed" so that a later run can post it again.
		run(Delete.class, "users", "id=fixed");
	}
}
