/*
 * Checks how Environment derives product directories from the home variable and reads the Jetty
 * and remote-object ports from config files. It also covers pruning Jetty temp directories and
 * adding or removing reserved ports through sysctl.
 */
package jp.co.evnonix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The test runner sets CREATEFORM_V11 to target/test-classes/cfhome and puts the sysctl stand-in first on PATH. */
public class EnvironmentTest {
	/**
	 * Read once from the environment; every expected path below is built from it.
	 */
	private static final File HOME = new File(System.getenv("CREATEFORM_V11"));

	@Test
	public void productDirectoriesFollowTheVariable() throws Exception {
		Environment env = new Environment();
		assertTrue(env.check());
		assertEquals(new File(HOME, "conf"), env.getConfDir());
		assertEquals(new File(HOME, "var"), env.getVarDir());
		assertEquals(new File(HOME, "work"), env.getWorkDir());
		assertEquals(new File(HOME, "temp"), env.getTempDir());
		assertEquals(new File(new File(HOME, "temp"), "mf"), EnvironmentMF.getInstance().getProductTempDir());
		assertNotNull(EnvironmentRO.getInstance().getProductVarRunDir());
		new Environment().checkAndThrow();
	}

	@Test
	public void checkFailsWithoutTheVariable() {
		// Both arguments name a variable that is not set, so check fails; the thrown message still
		// names the standard home variable.
		Environment env = new Environment("CF_UNSET_VARIABLE", "CF_UNSET_VARIABLE");
		assertFalse(env.check());
		try {
			env.checkAndThrow();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("CREATEFORM_V11"));
		}
	}

	@Test
	public void jettyAndRemotePortsFromFiles() throws Exception {
		Environment env = new Environment();
		File http = new File(env.getJettyDir(), "start.d/http.ini");
		File remote = new File(env.getConfPrivateDir(), "cfro-server.properties");
		// Deleting the files first brings back the defaults 1 and 2, whatever earlier runs left.
		http.delete();
		remote.delete();
		assertEquals(1, env.getJettyPort(1));
		assertEquals(2, env.getRemoteObjectPort(2));
		http.getParentFile().mkdirs();
		remote.getParentFile().mkdirs();
		// Commented lines carrying another port are skipped, and spaces around the key, the equals
		// sign and the value are trimmed.
		Files.write(http.toPath(), "# jetty.http.port=1\njetty.http.port = 8089\n".getBytes());
		Files.write(remote.toPath(), "#port=1\n port = 9000 \n".getBytes());
		assertEquals(8089, env.getJettyPort(1));
		assertEquals(9000, env.getRemoteObjectPort(2));
	}

	@Test
	public void cleanupJettyTempDirKeepsRoot() {
		Environment env = new Environment();
		File jetty = new File(env.getTempDir(), "jetty");
		File app = new File(jetty, "jetty-cf-1");
		File root = new File(jetty, "jetty-cf-root-1");
		app.mkdirs();
		root.mkdirs();
		// Of the two directories, jetty-cf-1 is removed, while jetty-cf-root-1, matching the
		// second argument, stays.
		env.cleanupJettyTempDir("cf", "cf-root");
		assertFalse(app.exists());
		assertTrue(root.exists());
	}

	@Test
	public void reservedPortsThroughSysctl() throws Exception {
		Environment env = new Environment();
		// Removing first resets the port whatever a previous run left, so the add below reports a
		// fresh addition.
		env.removeReservedPort(18181);
		assertTrue(env.addReservedPort(18181).startsWith("Add reserved port"));
		assertEquals("Already add reserved port [18181]", env.addReservedPort(18181));
		assertTrue(env.removeReservedPort(18181).startsWith("Remove reserved port"));
		assertEquals("Already remove reserved port [18181]", env.removeReservedPort(18181));
		try {
			// Port 0 is rejected with an IOException.
			env.addReservedPort(0);
			fail();
		} catch (java.io.IOException e) {
		}
	}
}
