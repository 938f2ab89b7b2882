package jp.co.evnonix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.evnonix.lang.Throwables;

/**
 * <pre>
 * スレッドプールユーティリティ。
 * 実行中のタスクがなくなるとスレッドプールは自動的に終了する。
 * </pre>
 */
public class ThreadPool {

	/** インスタンスMap */
	static Map<String, ThreadPool> instances_ = new HashMap<String, ThreadPool>();

	/** スレッドプールオブジェクト */
	ExecutorService threadPool_;

	/** タイマスレッドプールオブジェクト */
	ScheduledExecutorService timerThreadPool_;

	/** アクティブスレッド数 */
	int activeThreads_;

	/** アクティブタイマスレッド数 */
	int activeTimerThreads_;

	/** スレッドプール内のスレッド数 */
	int poolSize_;

	/** スレッドプール名 */
	String name_;

	/**
	 * コンストラクタ
	 * @param name スレッドプール名
	 * @param poolSize プールサイズ
	 */
	private ThreadPool(final String name, final int poolSize) {
		name_ = name;
		poolSize_ = poolSize;
	}

	/**
	 * 'default' という名前のインスタンスを返す
	 * @return インスタンス取得
	 */
	public static ThreadPool getInstance() {
		return getInstance("default", 20);
	}

	/**
	 * インスタンスを返す
	 * 業務別にインスタンスを生成する。
	 * @param name スレッドプールの名前
	 * @param poolSize 新規スレッドプールの場合、スレッドの最大数
	 * @return インスタンス取得
	 */
	public static ThreadPool getInstance(final String name, final int poolSize) {
		synchronized (instances_) {
			// A name already registered keeps its first pool size, and a later poolSize is
			// ignored.
			if (instances_.containsKey(name) == false) {
				instances_.put(name, new ThreadPool(name, poolSize));
			}
			return instances_.get(name);
		}
	}

	/**
	 * 全スレッド終了（すでにキューに入っているジョブは処理する）
	 */
	public static void shutdown() {
		synchronized (instances_) {
			for (final String key : instances_.keySet()) {
				final ThreadPool threadPool = instances_.get(key);
				shutdown(threadPool.threadPool_, false);
				shutdown(threadPool.timerThreadPool_, false);
			}
		}
	}

	/**
	 * 全スレッド終了（実行待ちのキューをクリア）
	 */
	public static void shutdownNow() {
		synchronized (instances_) {
			for (final String key : instances_.keySet()) {
				final ThreadPool threadPool = instances_.get(key);
				shutdown(threadPool.threadPool_, true);
				shutdown(threadPool.timerThreadPool_, true);
			}
		}
	}

	/**
	 * スレッドプールを終了する
	 * @param service スレッドプールオブジェクト
	 * @param now 即時終了フラグ（trueの場合、実行待ちのスレッドは全て破棄される、falseの場合、実行待ちのスレッド全て実行する）
	 */
	static void shutdown(ExecutorService service, boolean now) {
		// Null when that kind of pool was never created or was closed after going idle.
		if (service != null) {
			if (now) {
				service.shutdownNow();
			} else {
				service.shutdown();
			}
		}
	}

	/**
	 * Runnableを実行する
	 * @param task 実行するオブジェクト
	 * @return Future
	 */
	public synchronized Future<?> submit(final Runnable task) {

		// The executor is built on demand and dropped by closeThread once idle, so a later submit
		// creates a new one.
		if (threadPool_ == null) {
			threadPool_ = Executors.newFixedThreadPool(poolSize_);
		}
		// Counted under this lock before submitting, so the task's closeThread cannot bring the
		// count to zero first.
		activeThreads_++;

		final FutureTask<?> future = new FutureTask<Object>(new Runnable() {
			@Override
			public void run() {
				// Task exceptions are printed here, so the Future completes normally instead of
				// reporting them.
				try {
					task.run();
				} catch (Exception e) {
					Throwables.printStackTrace(e);
				}
			}
		}, null) {
			// Runs once the task ends, or is cancelled even before it started, and decrements the
			// count.
			@Override
			protected void done() {
				closeThread();
			}
		};
		threadPool_.execute(future);

		return future;
	}

	/**
	 * スレッドプールをクローズする
	 */
	synchronized void closeThread() {
		activeThreads_--;
		// Zero means nothing is queued or running, because every submit increments first; shutdown
		// then releases the idle threads.
		if (activeThreads_ <= 0) {
			threadPool_.shutdown();
			threadPool_ = null;
		}
	}

	/**
	 * Runnableを実行する
	 * @param task 実行するオブジェクト
	 * @param delay 実行遅延ミリ秒
	 * @return Future
	 */
	public synchronized Future<?> submit(final Runnable task, final long delay) {

		if (timerThreadPool_ == null) {
			timerThreadPool_ = Executors.newScheduledThreadPool(poolSize_);
		}
		activeTimerThreads_++;

		final FutureTask<?> future = new FutureTask<Object>(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Throwables.printStackTrace(e);
				}
			}
		}, null) {
			@Override
			protected void done() {
				closeTimerThread();
			}
		};
		timerThreadPool_.schedule(future, delay, TimeUnit.MILLISECONDS);

		return future;
	}

	/**
	 * スレッドプールをクローズする
	 */
	synchronized void closeTimerThread() {
		activeTimerThreads_--;
		// Pending delayed tasks stay counted until they run, so the scheduler lives until the last
		// one finishes.
		if (activeTimerThreads_ <= 0) {
			timerThreadPool_.shutdown();
			timerThreadPool_ = null;
		}
	}

}
