/*
 * Sleeps for the given milliseconds; an interruption ends the sleep early and is swallowed.
 */
package jp.co.evnonix.lang;

public class Threads {
	private Threads() {}
	
	/**
	 * 指定時間スレッドを停止する(割り込みは無視する)
	 * 
	 * @param millis 停止時間(ミリ秒)
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
