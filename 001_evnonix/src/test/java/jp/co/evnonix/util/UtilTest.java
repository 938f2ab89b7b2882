/*
 * Tests util helpers: ApplicationProperties with ${} expansion and system fallback, DateTimes
 * formatting and parsing, and the command, string and input tokenizers. It also covers
 * RuntimeProcessCommands, ThreadPool scheduling and shutdown, and ExclusiveExecutor's file lock.
 * Text utilities, StopWatch and Timer are checked as well.
 */
package jp.co.evnonix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import jp.co.evnonix.lang.Strings;

public class UtilTest {
	@Test
	public void applicationPropertiesFromFileAndSystem() throws Exception {
		File file = File.createTempFile("app", ".properties");
		file.deleteOnExit();
		// The line without an equals sign is dropped, the spaces around base are trimmed, and path
		// expands ${base} to /opt/x.
		Files.write(file.toPath(), "base = /opt\npath=${base}/x\nnoequals\n".getBytes("UTF-8"));
		ApplicationProperties props = ApplicationProperties.getInstance();
		props.addProperties(file, "UTF-8");
		assertEquals("/opt/x", props.getProperty("path"));
		assertFalse(props.containsKey("noequals"));
		assertEquals("d", props.getProperty("none", "d"));
		// Keys missing from the file fall back to the system properties.
		assertEquals(System.getProperty("java.version"), props.getProperty("java.version"));
	}

	@Test
	public void dateTimes() throws Exception {
		Date date = DateTimes.parseSimpleFormatDateTime("2026/12/17 11:22:33");
		assertEquals("2026/12/17 11:22:33", DateTimes.simpleFormatDateTime(date));
		assertEquals("2026/12/17", DateTimes.simpleFormatDate(date));
		assertEquals("202612", DateTimes.format("yyyyMM", date));
		// Week names are numbered as in Calendar, where Monday is 2; an unknown name gives -1.
		assertEquals(2, DateTimes.parseWeekName("Monday"));
		assertEquals(-1, DateTimes.parseWeekName("noday"));
		assertEquals("2026/12/18", DateTimes.simpleFormatDate(DateTimes.roll(date, Calendar.DATE, 1)));
	}

	@Test
	public void tokenizers() {
		List<String> tokens = new ArrayList<String>();
		CommandTokenizer command = new CommandTokenizer("ccast -x \"a b\" c");
		while (command.hasMoreElements()) {
			tokens.add(command.nextElement());
		}
		// CommandTokenizer splits on spaces but keeps a quoted group, quotes included, as one
		// token.
		assertEquals(Arrays.asList("ccast", "-x", "\"a b\"", "c"), tokens);

		tokens.clear();
		StringTokenizers strings = new StringTokenizers("a,,b", ",");
		while (strings.hasMoreTokens()) {
			tokens.add(strings.nextToken());
		}
		// StringTokenizers returns the empty token between adjacent commas, whereas Strings.split
		// below drops it.
		assertEquals(Arrays.asList("a", "", "b"), tokens);

		// InputsParser trims the surrounding spaces and strips the quotes around a name that
		// contains a space.
		assertEquals(Arrays.asList("x.pdf", "data:1", "my file.csv"), InputsParser.parse(" x.pdf data:1 \"my file.csv\""));
		assertEquals(Arrays.asList("my file.csv", "other.csv"), InputsParser.parse("\"my file.csv\" other.csv"));
		assertEquals(Arrays.asList("a", "b"), Strings.split("a,,b", ","));
	}

	@Test
	public void runtimeProcessCommandsSplitsOptionsAndUnquotes() {
		List<String> in = Arrays.asList("/bin/ccast", "-Dx", "-a b", "\"in file\"");
		// For the ccast command the "-a b" option is split into two arguments and the quoted file
		// name is unquoted; another command's list comes back unchanged.
		assertEquals(Arrays.asList("/bin/ccast", "-Dx", "-a", "b", "in file"), new RuntimeProcessCommands().apply(in));
		List<String> other = Arrays.asList("ls", "-a b");
		assertEquals(other, new RuntimeProcessCommands().apply(other));
	}

	@Test
	public void threadPoolRunsNowAndLater() throws Exception {
		final CountDownLatch latch = new CountDownLatch(2);
		ThreadPool pool = ThreadPool.getInstance("test", 2);
		pool.submit(latch::countDown);
		long start = System.currentTimeMillis();
		// The second submit takes a delay in milliseconds, so its future completes about 200 ms
		// later; the check allows down to 150.
		pool.submit(latch::countDown, 200).get(5, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - start >= 150);
		assertTrue(latch.await(5, TimeUnit.SECONDS));

		// A task cancelled before it starts still lets the idle pool shut down.
		final CountDownLatch release = new CountDownLatch(1);
		// The one worker is blocked on release, so the second task is still queued when it is
		// cancelled.
		ThreadPool single = ThreadPool.getInstance("single", 1);
		java.util.concurrent.Future<?> running = single.submit(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		single.submit(() -> { }).cancel(false);
		release.countDown();
		running.get(5, TimeUnit.SECONDS);
		Thread.sleep(100);
		// After the running task ends, the idle pool releases its executor despite the cancelled
		// queued task, leaving threadPool_ null.
		assertNull(single.threadPool_);
	}

	@Test
	public void exclusiveExecutorNeverOverlapsAGroup() throws Exception {
		final ExclusiveExecutor executor = new ExclusiveExecutor(new File(System.getProperty("java.io.tmpdir")));
		final AtomicBoolean inside = new AtomicBoolean();
		final AtomicBoolean overlapped = new AtomicBoolean();
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 4; i++) {
			// All four tasks share the group unit; inside flags any second task that enters while
			// one sleeps, which the lock must prevent.
			threads.add(new Thread(executor.createTask(() -> {
				if (inside.getAndSet(true)) {
					overlapped.set(true);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				inside.set(false);
			}, "unit")));
		}
		for (Thread t : threads) t.start();
		for (Thread t : threads) t.join(10000);
		assertFalse(overlapped.get());
		// The lock is a file named after the group, placed in the directory given to the
		// constructor.
		assertTrue(new File(System.getProperty("java.io.tmpdir"), ".tasklock-unit").exists());
	}

	@Test
	public void textHelpers() {
		// MD5.hashCode returns the digest as lowercase hexadecimal text.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hashCode("abc"));
		
		assertEquals("a-b", CollectionUtil.join(Arrays.asList("a", "b"), "-"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("k", "v");
		assertEquals("d", CollectionUtil.get(map, "x", "d"));
		map.put("b", "2");
		map.put("a", "1");
		// SortedProperties enumerates its keys in ascending order, whatever order the map holds
		// them in.
		assertEquals(Arrays.asList("a", "b", "k"), Collections.list(new SortedProperties(map).keys()));
		// Runs of spaces collapse to one underscore and the text is lowercased.
		assertEquals("foo_bar", Strings.toSnakeCase("Foo  Bar"));
		assertEquals("\"a b\"", Strings.quoteForSpaces("a b"));
	}

	@Test
	public void stopWatchAndTimer() throws Exception {
		StopWatch watch = new StopWatch();
		watch.start();
		assertTrue(watch.stop() < 60000);
		watch.start();
		Thread.sleep(100);
		assertTrue(watch.stop() >= 50);

		final AtomicBoolean ran = new AtomicBoolean();
		// The first timer runs its task once 50 ms have passed after start; the second, stopped
		// 100 ms into its 300, never runs.
		Timer fired = new Timer(() -> ran.set(true), 50);
		fired.start();
		Thread.sleep(400);
		assertTrue(ran.get());

		final AtomicBoolean stopped = new AtomicBoolean();
		Timer timer = new Timer(() -> stopped.set(true), 300);
		timer.start();
		Thread.sleep(100);
		timer.stop();
		Thread.sleep(500);
		assertFalse(stopped.get());
	}
}
