package jp.co.evnonix.util;

/**
 * <pre>
 * タイマーを提供する。
 * </pre>
 *
 */
public class Timer {

	/** スレッド開始時刻 */
	long start_;

	/** 遅延ミリ秒 */
	volatile long delay_;

	/** 実行タスク */
	Runnable task_;

	/**
	 * コンストラクタ
	 * @param task 実行タスク
	 * @param delay 遅延ミリ秒
	 */
	public Timer(final Runnable task, final long delay) {
		task_ = task;
		delay_ = delay;
	}

	/**
	 * タイマー開始
	 */
	public void start() {

		new Thread() {
			@Override
			public void run() {
				start_ = System.currentTimeMillis();
				// Busy-waits on the clock, keeping a CPU busy for the whole delay.
				while (true) {
					if (System.currentTimeMillis() - start_ > delay_) {
						break;
					}
				}
				// A delay of zero or less, including the -1 set by stop(), skips the task.
				if (delay_ > 0) {
					task_.run();
				}
			}
		}.start();
	}

	/**
	 * タイマー停止
	 */
	public void stop() {
		delay_ = -1;
	}
}
