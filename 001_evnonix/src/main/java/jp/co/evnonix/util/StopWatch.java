/*
 * Measures the milliseconds between start and stop; start also launches a thread that loops until
 * stop clears the volatile on_ flag.
 */
package jp.co.evnonix.util;

/**
 * 経過時間を計測するストップウォッチ
 *
 */
public class StopWatch {
    volatile long start_;

    Thread thread_;

    volatile boolean on_;

    /**
     * ストップウォッチ開始.
     *
     */
    public void start() {
        // Restarting while running stops the earlier run first and discards its elapsed time.
        if (thread_ != null) {
            // 開始時に停止してなかったら停止を呼んでおく。（リソース解放）
            stop();
        }

        on_ = true;
        start_ = System.currentTimeMillis();
        thread_ = new Thread() {
            @Override
            public void run() {
                // stop() が呼ばれるまで待機する
                while (on_) {
                }
            }
        };

        thread_.start();
    }

    /**
     * ストップウォッチの終了。
     *
     */
    public long stop() {
        // stop without a prior start, or a second stop, returns 0.
        if (thread_ == null) {
            return 0;
        }

        on_ = false;
        thread_ = null;
        return System.currentTimeMillis() - start_;
    }
}
