/*
 * Runs an external command, normally a mongod binary, and watches its output so callers can tell
 * when it is ready and shut it down. exec starts the process, closes its stdin and hands stdout
 * and stderr to two pooled threads that echo each line. Only stdout is also appended to buf_.
 * ready(port) searches that buffer for the startup log line, and isAlive and destroy work on
 * process_. Call exec first: before it, ready is false, isAlive is false and destroy does nothing.
 */
package jp.co.evnonix.debonair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;

/**
 * mongod実行ファイルプロセス管理クラス.<br>
 *
 */
public class MongoProcess {
	/** 外部プロセス実行のためのコマンド配列 */
	private String[] commands_;

	/** プロセス */
	private Process process_;

	/** 
	 * 出力バッファ<br>
	 * このバッファ内容が「サービス起動完了」の文字列の有無で、サービス起動完了を検出する
	 */
	private StringBuffer buf_;
	/**
	 * コンストラクタ.<br>
	 * 
	 * @param commands 外部プロセス起動コマンド
	 */
	public MongoProcess(String[] commands) {
		commands_ = commands;
		// StringBuffer is synchronized, which matters because the stdout reader thread appends to
		// it while ready() reads it from the caller's thread.
		buf_ = new StringBuffer();
	}

	/**
	 * 外部コマンドの実行.<br>
	 */
	public void exec() {
		try {
			// コマンド実行
			process_ = Runtime.getRuntime().exec(commands_);

			final InputStream input = process_.getInputStream();
			final InputStream error = process_.getErrorStream();
			try {
				// Closing stdin right away tells the child that no input will come. A failure here
				// is only printed, so the readers are still started.
				process_.getOutputStream().close();
			} catch (Exception e) {
				// 無視しても問題ないはず
				Throwables.printStackTrace(e);
			}
	
			// 標準出力と標準エラーを同時に読む
			ExecutorService executor = Executors.newFixedThreadPool(2);
			// shutdown in finally stops the pool from taking new tasks but lets both readers run
			// until their streams end, so exec returns without waiting for the process.
			try {
				// 結果の読込み
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// 標準出力をバッファに読み込む
						try (BufferedReader in = new BufferedReader(
								new InputStreamReader(
										input, 
										"UTF-8"))) {
							String line = null;
							while ((line = in.readLine()) != null) {
								// Lines are appended without separators, so the buffer is one
								// continuous string and ready() matches on it as a whole.
								buf_.append(line);
								System.out.println(line);
								Threads.sleep(1);
							}
						}catch(Exception e){
							Throwables.printStackTrace(e);
						}
					}
				});
				// エラーの読み込み
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// 標準エラーを読み込んで出力する
						try (BufferedReader in = new BufferedReader(
								new InputStreamReader(
										error,
										"UTF-8"))) {
							String line = null;
							while ((line = in.readLine()) != null) {
								System.out.println(line);
								Threads.sleep(1);
							}
						}catch(Exception e){
							Throwables.printStackTrace(e);
						}
					}
				});
			} finally {
				// スレッドプールの終了
				executor.shutdown();
			}
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}
	}

	/**
	 * 完了チェック.<br>
	 * サービスの起動完了は、"waiting for connections on port {ポート番号}"というログが
	 * 出力されたことをもって判断する。
	 * @param port ポート番号
	 * @return true:起動完了/false:未完了
	 */
	public boolean ready(int port) {
		// For port 27017 the buffer must contain "waiting for connections on port 27017" anywhere
		// in the stdout captured so far.
		return buf_.toString().contains("waiting for connections on port " + port);
	}

	/**
	 * プロセスの生存確認.<br>
	 * @return true:起動中/false:停止中
	 */
	public boolean isAlive() {
		// process_ is null before exec and after destroy, and both cases report not alive.
		return process_ != null && process_.isAlive();
	}

	/**
	 * プロセスの終了.<br>
	 */
	public void destroy() {
		if(process_ == null){
			return;
		}
		
		// 最大60秒待つ
		for(int i = 0; i < 60 && process_.isAlive(); i++){
			Threads.sleep(1000);
		}

		// プロセス破棄
		try {
			process_.destroy();
		}catch(Exception e) {
			Throwables.printStackTrace(e);
		}
		// Clearing the reference makes isAlive report false and turns a second destroy into a
		// no-op.
		process_ = null;
	}
}
