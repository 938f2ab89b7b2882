/*
 * Command-line pass that brings every resource under the given path's v2/data up to date. For each
 * resource it records the current time as its processing timestamp, updates the entity, then runs
 * entity, cache and site cleanup.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.File;

/**
 * StorageUpdaterクラス.
 */
public class StorageUpdater {
	/**
	 * @param args args
	 * @throws Exception on error
	 */
	public static void main(String[] args) throws Exception {
		new StorageUpdater().run(args[0]);
	}

	/**
	 * @param path path
	 */
	public void run(String path) {
		// ストレージルート
		File storagePath = new File(path, "v2");
		if (!storagePath.exists() || !storagePath.isDirectory()) {
			System.out.println("storage path not found or not directory");
			return;
		}

		// リソースルート
		File basePath = new File(storagePath, "data");
		for (File resourcePath : basePath.listFiles()) {

			// リソース名を出力
			System.out.println("[" + resourcePath.getName() + "]");

			// 時間
			long timestamp = System.currentTimeMillis();

			// リソースを更新
			Resource resource = new Resource(resourcePath.getName(), basePath);
			// The new processing record is written before site cleanup, which keeps only the
			// newest processing file, so this one survives.
			resource.getSite().updateProc(timestamp);
			resource.getEntity().updateEntry(timestamp, null, null, null, null);
			resource.getEntity().cleanup();
			resource.getCache().cleanup();
			resource.getSite().cleanup();

			// 結果出力
			System.out.println("updated");
			System.out.println();
		}
	}
}
