/*
 * Runs two checks. The first launches a mongod executable through MongoProcess on a free port and
 * stops it with an admin shutdown command sent through SimpleStore; all SimpleStore connections
 * are closed and its port reset around that step. The second checks how ServiceHandler turns the
 * text a command prints into a ServiceStatus.
 */
package jp.co.evnonix.debonair;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProcessAndServiceTest {
	@Test
	public void mongoProcessRunsTheStandInUntilShutdown() throws Exception {
		assertTrue(MongoStandIn.PORT > 0);
		int port;
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago,
		// for the launched process to take.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String mongod = new File(System.getProperty("user.dir"), "../stubs/bin/mongod").getCanonicalPath();
		MongoProcess process = new MongoProcess(new String[] { mongod, "--port", String.valueOf(port), "--dbpath", "target/mongo-db" });
		process.exec();
		// Polls every 100 ms, up to 300 times (about 30 seconds), until the process reports ready
		// on that port.
		for (int i = 0; i < 300 && !process.ready(port); i++) {
			Thread.sleep(100);
		}
		assertTrue(process.ready(port));
		assertTrue(process.isAlive());

		SimpleStore.closeAll();
		SimpleStore.setMongoPort(port);
		try {
			Map<String, Object> shutdown = new HashMap<String, Object>();
			shutdown.put("shutdown", 1);
			SimpleStore.open("service").runAdminCommand(shutdown);
		} finally {
			SimpleStore.closeAll();
			SimpleStore.setMongoPort(MongoStandIn.PORT);
		}
		// The server was already told to shut down, so destroy must return within 30 seconds and
		// leave the process dead.
		long start = System.currentTimeMillis();
		process.destroy();
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertFalse(process.isAlive());
	}

	/** ServiceHandler's own rules, with commands that print a status instead of /sbin/service. */
	static class EchoServiceHandler extends ServiceHandler {
		EchoServiceHandler() throws Exception {
		}

		void init() {
		}

		public ServiceResult start() {
			// "sh -c exit" prints nothing, which start must report as UNKNOWN.
			return service("sh -c exit");
		}

		public ServiceResult stop() {
			return service("echo STOPPED");
		}

		public ServiceResult status() {
			return service("echo service is RUNNING");
		}
	}

	@Test
	public void serviceResultsFromCommandOutput() throws Exception {
		ServiceHandler handler = new EchoServiceHandler();
		assertEquals(ServiceStatus.RUNNING, handler.status().getStatus());
		assertEquals(0, handler.status().getExitValue());
		assertEquals(ServiceStatus.STOPPED, handler.stop().getStatus());
		assertEquals(ServiceStatus.UNKNOWN, handler.start().getStatus());
		// A command that cannot be run must give EXCEPTION rather than throw.
		assertEquals(ServiceStatus.EXCEPTION, handler.service("/nonexistent/service x").getStatus());
	}
}
