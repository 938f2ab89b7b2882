/*
 * Command-line report over a storage root: for each resource directory under the given path's
 * v2/data, it prints the resource name, the entry count stored in the newest entry node's .size
 * file, and a tally of that node's entries as available, expired or deleting. It ends with file
 * counts for each resource subdirectory. A failure inside one resource prints its stack trace and
 * moves on to the next resource.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;

/**
 * StorageReporterクラス.
 */
public class StorageReporter {
	/**
	 * @param args args
	 * @throws Exception on error
	 */
	public static void main(String[] args) throws Exception {
		// With no argument, only usage lines are printed and nothing is read.
		if (args == null || args.length == 0) {
			System.out.println("usage: show-storage [storage path]");
			System.out.println();
			System.out.println("e.g. show-storage C:\\CreateV10\\var\\storage\\01");
			return;
		}

		new StorageReporter().run(args[0]);
	}

	/**
	 * ストレージ情報を表示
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
		// Every child of data is treated as a resource directory and reported on in turn.
		for (File resourcePath : basePath.listFiles()) {

			// リソース名を出力
			System.out.println("[" + resourcePath.getName() + "]");

			// エントリルート
			File entryPath = new File(resourcePath, "entry");
			// The report covers only the newest entry node; when there is none, the resource
			// prints "no entries" and is skipped.
			File entryNode = NodeNames.latestEntry(entryPath);
			if (entryNode == null) {
				System.out.println("no entries");
				System.out.println();
				continue;
			}

			try {
				// entry count
				BufferedReader in = new BufferedReader(new FileReader(new File(entryNode, ".size")));
				try {
					// The first line of .size must be an integer; anything else throws and is
					// handled by the catch below for this resource.
					int size = Integer.parseInt(in.readLine());
					System.out.println(".: " + size);
				} finally {
					in.close();
				}

				// deleteフォルダ
				File deletePath = new File(resourcePath, "delete");

				// エントリ
				int availableEntrySize = 0;
				int expiredEntrySize = 0;
				int deleteFlaggedEntrySize = 0;
				// Blocks are read as gzip files named 0, 1, 2 and so on; the first missing number
				// ends the scan.
				for (int i = 0; true; i++) {
					// gzip entries
					File block = new File(entryNode, String.valueOf(i));
					if (!block.exists()) {
						break;
					}

					DataInputStream blockIn = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(block))));
					LegacyEntry entry = new LegacyEntry();
					try {
						while (LegacyEntryStream.read(blockIn, entry)) {
							// The delete check comes first, so an entry that is both expired and
							// flagged for deletion counts only as deleting.
							if (entry.metadata.getAsBool("delete") || new File(deletePath, entry.id).exists()) {
								deleteFlaggedEntrySize++;
							} else if (LegacyEntryStream.isExpired(entry)) {
								expiredEntrySize++;
							} else {
								availableEntrySize++;
							}
						}
					} finally {
						blockIn.close();
					}
				}

				System.out.println("available: " + availableEntrySize);
				System.out.println("expired: " + expiredEntrySize);
				System.out.println("deleting: " + deleteFlaggedEntrySize);

				// ファイル一覧
				printFiles(resourcePath);

			} catch (Exception e) {
				e.printStackTrace();
				// Skipping the blank separator line here means a failed resource's output runs
				// straight into the next header.
				continue;
			}

			System.out.println();
		}
	}

	/**
	 * ファイル状況を表示
	 * @param resourcePath resource path
	 */
	private void printFiles(File resourcePath) {
		System.out.println("---");

		System.out.println("content: " + new File(resourcePath, "content").listFiles().length);
		System.out.println("delete: " + new File(resourcePath, "delete").listFiles().length);
		System.out.println("draft: " + new File(resourcePath, "draft").listFiles().length);
		System.out.println("entry: " + new File(resourcePath, "entry").listFiles().length);

		int inbox = 0;
		// Inbox files are summed over the ten shard directories 0 to 9.
		for (int i = 0; i < 10; i++) {
			inbox += new File(new File(resourcePath, "inbox"), String.valueOf(i)).listFiles().length;
		}

		System.out.println("inbox: " + inbox);
		System.out.println("proc: " + new File(resourcePath, "proc").listFiles().length);
		System.out.println("tmp: " + new File(resourcePath, "tmp").listFiles().length);
	}
}
