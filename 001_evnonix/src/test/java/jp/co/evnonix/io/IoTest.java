/*
 * Exercises the io helpers with temporary files and in-memory streams. ProcessHandler runs a shell
 * script and an interruptible sleep. Files covers paths, reading, writing, copying, timestamp
 * ordering and recursive removal. Streams.transfer is tested with a byte limit and with an
 * idle-input timeout.
 */
package jp.co.evnonix.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IoTest {
	@Test
	public void processExitCodeAndBuffers() throws Exception {
		File script = File.createTempFile("proc", ".sh");
		script.deleteOnExit();
		// The script writes one line to each stream and exits with 3, so the exit code and both
		// buffers can be checked separately; the expected buffers carry no trailing newline.
		Files.write(script, "echo out; echo err 1>&2; exit 3\n");
		ProcessHandler handler = new ProcessHandler("sh " + script.getPath(), null, true);
		assertEquals(3, handler.waitFor());
		assertEquals("out", handler.getInputBuffer());
		assertEquals("err", handler.getErrorBuffer());
	}

	@Test
	public void processInterrupted() throws Exception {
		long start = System.currentTimeMillis();
		// The condition stays true for about 300 ms after start; the 20-second sleep must then end
		// early with a nonzero code, well inside the 10-second bound checked below.
		ProcessHandler handler = new ProcessHandler("sleep 20", null, () -> System.currentTimeMillis() - start < 300, true);
		assertNotEquals(0, handler.waitFor());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void filesReadWriteCopyAndTimestamps() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("files").toFile();
		File a = Files.makePath(dir, "x", "a.txt");
		Files.mkdirs(a.getParentFile());
		Files.write(a, "line1\nline2\nline3\n");
		// head returns only the first two of the three lines, without their line breaks.
		assertEquals(Arrays.asList("line1", "line2"), Files.head(a, 2));
		File b = new File(dir, "b.txt");
		Files.copy(a, b);
		assertEquals(Files.read(a), Files.read(b));
		assertEquals("txt", Files.getSuffix(b));
		assertEquals("b", Files.removeSuffix("b.txt"));

		// Timestamps five seconds apart make the ascending comparator put a first and the reverse
		// one put b first.
		a.setLastModified(1000000000000L);
		b.setLastModified(1000000005000L);
		assertEquals(1000000000000L, Files.lastModified(a));
		List<File> files = Arrays.asList(b, a);
		files.sort(Files.TIMESTAMP_COMPARATOR);
		assertEquals(a, files.get(0));
		files.sort(Files.TIMESTAMP_REVERSE_COMPARATOR);
		assertEquals(b, files.get(0));

		// remove deletes the directory together with its x subfolder and both files.
		Files.remove(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void streamsTransfer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(5, Streams.transfer(new ByteArrayInputStream("hello".getBytes()), out));
		out.reset();
		// The third argument caps the copy at 3 bytes, so only "hel" of "hello" arrives.
		assertEquals(3, Streams.transfer(new ByteArrayInputStream("hello".getBytes()), out, 3));
		assertEquals("hel", out.toString());
	}

	@Test(expected = IOException.class)
	public void streamsTransferTimesOutOnIdleInput() throws Exception {
		final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
		// This stream blocks in read until it is closed, and then read throws. The test passes
		// only if transfer gives up after the 200 ms idle limit and raises IOException.
		InputStream idle = new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					closed.await();
				} catch (InterruptedException e) {
				}
				throw new IOException("closed");
			}

			@Override
			public void close() {
				closed.countDown();
			}
		};
		Streams.transfer(idle, new ByteArrayOutputStream(), 10, 200);
	}
}
