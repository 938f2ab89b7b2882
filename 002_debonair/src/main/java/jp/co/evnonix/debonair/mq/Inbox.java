package jp.co.evnonix.debonair.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.util.ThreadPool;

public class Inbox {

	static ThreadPool threadPool_;
	// Shared with the fetcher and the dispatcher threads.
	Map<String, List<MessageHandler>> handlers_ = new ConcurrentHashMap<String, List<MessageHandler>>();
	ScheduledExecutorService fetcher_;
	
	static ThreadPool getThreadPool() {
		if (threadPool_ == null) {
			threadPool_ = ThreadPool.getInstance("debonair.mq.messageDispatcher", 50);
		}
		return threadPool_;
	}

	public synchronized void addHandler(String messageName, MessageHandler handler) {
		if (!handlers_.containsKey(messageName)) {
			handlers_.put(messageName, new CopyOnWriteArrayList<MessageHandler>());
		}
		handlers_.get(messageName).add(handler);
	}
	
	public synchronized void removeHandlers(String messageName) {
		if (!handlers_.containsKey(messageName)) {
			return;
		}
		handlers_.remove(messageName);
	}

	/**
	 * Does nothing while a fetcher is running. Queues are built only for the names registered at
	 * this point.
	 */
	public void accept() {
		if (fetcher_ != null) {
			return;
		}
		final Map<String, MessageQueue> messageQueues = new HashMap<String, MessageQueue>();
		for(String name : handlers_.keySet()) {
			messageQueues.put(name, new MessageQueue(name));
		}
		
		// polls every queue twice a second and hands each message to the dispatcher pool
		fetcher_ = Executors.newSingleThreadScheduledExecutor();
		fetcher_.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				for (final String name : handlers_.keySet()) {
					// A name added after accept has no queue and is not polled. The handlers are
					// taken before the pop, so a later removeHandlers does not lose the message.
					final MessageQueue queue = messageQueues.get(name);
					final List<MessageHandler> handlers = handlers_.get(name);
					if (queue == null || handlers == null) {
						continue;
					}
					// Each tick takes at most one message per queue, so with a 500 ms period a
					// queue drains at most two messages a second.
					final LegacyEntry message = queue.pop();
					if (message == null) {
						continue;
					}
					// Handlers run on the shared pool so slow handlers do not hold up polling.
					// Every handler for the name sees the same message, in the order it was added.
					getThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							for (MessageHandler handler : handlers) {
								handler.dispatch(message);
							}
						}
					});
				}
			}
		}, 0, 500, TimeUnit.MILLISECONDS);
	}
	
	public void shutdown() {
		if (fetcher_ == null) {
			return;
		}
		// Only polling stops. Dispatches already submitted to the pool still run.
		fetcher_.shutdown();
		// Clearing this lets a later accept() start a new fetcher with freshly built queues.
		fetcher_ = null;
	}
}
