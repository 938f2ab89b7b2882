package net.belvilia.migration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.util.Environment;
import stubs.MongodStandIn;

/** Runs JobMigration.main as a user would and keeps what it prints; starts the target MongoDB stand-in. */
final class Migrations {
	private Migrations() {
	}

	/** The target: a stand-in on a free port, named by mongo.port. */
	static void startTarget() {
		int port = new MongodStandIn().start("127.0.0.1", 0);
		ApplicationProperties.getInstance().setProperty("mongo.host", "127.0.0.1");
		ApplicationProperties.getInstance().setProperty("mongo.port", String.valueOf(port));
		Store.enableContentsResourceName("data");
		Store.init("service", new Environment());
	}

	static String run(String... args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			JobMigration.main(args);
		} finally {
			System.setOut(saved);
		}
		String text = out.toString("UTF-8");
		System.out.print(text);
		return text;
	}
}
