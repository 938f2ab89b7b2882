package jp.co.evnonix.debonair;

import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.util.Environment;
import stubs.MongodStandIn;

/** One MongoDB stand-in per test run, on a free port of 127.0.0.1; Store and SimpleStore point at it. */
final class MongoStandIn {
	static final int PORT;

	static {
		PORT = new MongodStandIn().start("127.0.0.1", 0);
		ApplicationProperties.getInstance().setProperty("mongo.host", "127.0.0.1");
		ApplicationProperties.getInstance().setProperty("mongo.port", String.valueOf(PORT));
		SimpleStore.setMongoHost("127.0.0.1");
		SimpleStore.setMongoPort(PORT);
		Store.enableContentsResourceName("docs");
		Store.init("service", new Environment());
	}

	private MongoStandIn() {
	}
}
