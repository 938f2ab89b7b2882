package stubs;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server (mongod), which this machine lacks. The in-memory backend of
 * de.bwaldvogel:mongo-java-server does the work; this adds what an older server answered and that
 * package lacks: "dbStats" on the admin database, "shutdown" (stops the server), and the
 * "$isolated" query operator (dropped: it only asked for isolation).
 *
 * <pre>java stubs.MongodStandIn [--port N] [--bind_ip HOST] [other mongod options, ignored]</pre>
 *
 * Prints "waiting for connections on port N" once bound, as mongod does, and runs until shutdown.
 */
public class MongodStandIn {

    private final MongoServer server_;
    private final CountDownLatch stopped_ = new CountDownLatch(1);

    public MongodStandIn() {
        server_ = new MongoServer(new Backend());
    }

    /** Binds on host:port (port 0 takes a free one) and returns the bound port. */
    public int start(String host, int port) {
        server_.bind(host, port);
        return server_.getLocalAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        server_.shutdownNow();
        stopped_.countDown();
    }

    public static void main(String[] args) throws InterruptedException {
        String host = "127.0.0.1";
        int port = 27017;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--bind_ip")) {
                host = args[++i];
            }
        }
        MongodStandIn mongod = new MongodStandIn();
        System.out.println("waiting for connections on port " + mongod.start(host, port));
        mongod.stopped_.await();
    }

    private class Backend extends MemoryBackend {
        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            if (command.equalsIgnoreCase("delete") || command.equalsIgnoreCase("update")) {
                Object statements = query.get(command.equalsIgnoreCase("delete") ? "deletes" : "updates");
                if (statements instanceof List) {
                    for (Object statement : (List<?>) statements) {
                        Object q = ((Document) statement).get("q");
                        if (q instanceof Document) {
                            ((Document) q).remove("$isolated");
                        }
                    }
                }
            } else if (databaseName.equals("admin") && command.equalsIgnoreCase("dbStats")) {
                return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
            } else if (databaseName.equals("admin") && command.equalsIgnoreCase("shutdown")) {
                // Answered first; the server stops right after, as mongod does.
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    stop();
                }).start();
                Document response = new Document();
                response.put("ok", 1.0);
                return response;
            }
            return super.handleCommand(channel, databaseName, command, query);
        }
    }
}
