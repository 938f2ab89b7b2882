package jp.co.evnonix.debonair.localstorage;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.evnonix.debonair.LegacyRing;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.lang.Throwables;

/**
 * ResourceSiteクラス.
 * <pre>
 *
 * <b>フィールド</b>
 *
 * resourcePath…サイトのベースディレクト
 * entryPath…エントリーファイルのディレクト
 * contentPath…エントリーコンテンツのディレクト
 * inboxPath…個別エントリーリソースのインボックスディレクト
 * draftPath…下書きのディレクト
 * tmpPath…作業用テンポラリーのディレクト
 * procPath…処理記録ファイルのディレクト
 * deletePath…削除記録ファイルのディレクト
 *
 * </pre>
 *
 * @see Resource
 */
public class ResourceSite {
	/**
	 * サイトのベースディレクト
	 */
	File resourcePath_;

	/**
	 * エントリーファイルのディレクト
	 */
	File entryPath_;

	/**
	 * エントリーコンテンツのディレクト
	 */
	File contentPath_;

	/**
	 * 個別エントリーリソースのインボックスディレクト
	 */
	File inboxPath_;

	/**
	 * 下書きのディレクト
	 */
	File draftPath_;

	/**
	 * 作業用テンポラリーのディレクト
	 */
	File tmpPath_;

	/**
	 * 処理記録ファイルのディレクト
	 */
	File procPath_;

	/**
	 * 削除記録ファイルのディレクト
	 */
	File deletePath_;

	/**
	 * Constructor.
	 *
	 * @param resourcePath resource path
	 */
	public ResourceSite(File resourcePath) {
		super();
		resourcePath_ = resourcePath;
		// The constructor builds the whole layout under resourcePath at once: entry, inbox/0 to
		// inbox/9, content, draft, tmp, proc and delete.
		mkdirs();
	}

	/**
	 * @return resource name
	 */
	public String getResourceName() {
		return resourcePath_.getName();
	}

	/**
	 * @return resource path
	 */
	public File getResourcePath() {
		return resourcePath_;
	}

	/**
	 * @param name file name
	 * @return file under resource path
	 */
	public File getResourcePath(String name) {
		return new File(resourcePath_, name);
	}

	/**
	 * @return entry path
	 */
	public File getEntryPath() {
		return entryPath_;
	}

	/**
	 * @param id entry id
	 * @return entry file
	 */
	public File getEntryPath(String id) {
		return new File(entryPath_, id);
	}

	/**
	 * @return content path
	 */
	public File getContentPath() {
		return contentPath_;
	}

	/**
	 * @param id entry id
	 * @return entry path under content path
	 */
	public File getContentPath(String id) {
		return new File(contentPath_, id);
	}

	/**
	 * @return inbox base path
	 */
	public File getInboxPath() {
		return inboxPath_;
	}

	/**
	 * inbox hash ring.
	 */
	static LegacyRing<String> ring_ = new LegacyRing<String>(10);
	static {
		// Ten nodes named "0" to "9". These names must match the inbox subdirectories created in
		// mkdirs and scanned by cleanup, inboxSize, inboxEntries and cleanupOldInbox.
		for (int i = 0; i < 10; i++) {
			String name = String.valueOf(i);
			ring_.addNode(name, name);
		}
	}

	/**
	 * @param id entry id
	 * @return entry path under inbox path
	 */
	public File getInboxPath(String id) {
		// The ring key comes from the entry id part of id, while the full id is the file name
		// inside that bucket.
		String key = ring_.getVirtualNode(NodeNames.getEntryId(id));
		return Files.makePath(inboxPath_, key, id);
	}

	/**
	 * @return draft base path
	 */
	public File getDraftPath() {
		return draftPath_;
	}

	/**
	 * @param id entry id
	 * @return entry path under draft path
	 */
	public File getDraftPath(String id) {
		return new File(draftPath_, id);
	}

	/**
	 * @return temp path
	 */
	public File getTmpPath() {
		return tmpPath_;
	}

	/**
	 * @param name file name
	 * @return temp file
	 */
	public File getTmpPath(String name) {
		return new File(tmpPath_, name);
	}

	/**
	 * @return proc base path
	 */
	public File getProcPath() {
		return procPath_;
	}

	/**
	 * @param name file name
	 * @return proc file
	 */
	public File getProcPath(String name) {
		return new File(procPath_, name);
	}

	/**
	 * @return delete base path
	 */
	public File getDeletePath() {
		return deletePath_;
	}

	/**
	 * @param id entry id
	 * @return delete entry path
	 */
	public File getDeletePath(String id) {
		return new File(deletePath_, id);
	}

	/**
	 * 個別リソースディレクトを作成.
	 */
	public void mkdirs() {
		Files.mkdirs(resourcePath_);

		// A field that is already set is kept, so calling mkdirs again only recreates missing
		// directories.
		if (entryPath_ == null) {
			entryPath_ = new File(resourcePath_, "entry");
		}
		Files.mkdirs(entryPath_);

		if (inboxPath_ == null) {
			inboxPath_ = new File(resourcePath_, "inbox");
		}
		for (int i = 0; i < 10; i++) {
			Files.mkdirs(new File(inboxPath_, String.valueOf(i)));
		}

		if (contentPath_ == null) {
			contentPath_ = new File(resourcePath_, "content");
		}
		Files.mkdirs(contentPath_);

		if (draftPath_ == null) {
			draftPath_ = new File(resourcePath_, "draft");
		}
		Files.mkdirs(draftPath_);

		if (tmpPath_ == null) {
			tmpPath_ = new File(resourcePath_, "tmp");
		}
		Files.mkdirs(tmpPath_);

		if (procPath_ == null) {
			procPath_ = new File(resourcePath_, "proc");
		}
		Files.mkdirs(procPath_);

		if (deletePath_ == null) {
			deletePath_ = new File(resourcePath_, "delete");
		}
		Files.mkdirs(deletePath_);
	}

	/**
	 * 更新日時を読み出し.
	 *
	 * @return 最終更新日時
	 */
	public long lastModified() {
		long timestamp = latestProcTimestamp();
		// Prefers the proc record. When there is none (0), it falls back to the newest entry
		// node's timestamp.
		return timestamp > 0 ? timestamp : NodeNames.getTimestamp(NodeNames.latestEntry(entryPath_));
	}

	/**
	 * 最新の処理記録ファイルのタイムスタンプを返す.
	 *
	 * @return タイムスタンプ（処理記録ファイルがなければ0）
	 */
	public long latestProcTimestamp() {
		File latest = NodeNames.latestEntry(procPath_);
		return (latest != null) ? NodeNames.getTimestamp(latest) : 0;
	}

	/**
	 * インボックスエントリの最終更新日時を返す.
	 *
	 * @param id エントリーID
	 * @return 最終更新日時
	 */
	public long inboxModified(String id) {
		File inboxEntry = latestInboxEntry(id);
		if (inboxEntry != null) {
			return NodeNames.getTimestamp(inboxEntry);
		}
		return 0;
	}

	/**
	 * 最新のインボックスエントリを返す.
	 *
	 * @param id エントリーID
	 * @return 最新のインボックスエントリ
	 */
	public File latestInboxEntry(String id) {
		return NodeNames.latestEntry(new File(inboxPath_, ring_.getVirtualNode(id)), id);
	}

	/**
	 * エントリーのキャッシュをクリーンアップ.
	 */
	public void cleanup() {
		File entry = NodeNames.latestEntry(entryPath_);
		// Without an entry node nothing is cleaned, not even tmp, proc or the .deleted marker.
		if (entry == null) {
			return;
		}
		long lastModified = NodeNames.getTimestamp(entry);
		// Age is measured from the newest entry timestamp, not the clock. Anything whose timestamp
		// equals that reference, including the newest entry itself, is kept.
		long now = lastModified;
		// The grace period is length/100 ms with a 60 s floor, so 9,000,000 bytes gives 90,000 ms.
		long delay = entry.length() / 100;
		if (delay < 60000L) {
			delay = 60000L;
		}

		// clean inbox entry
		for (int i = 0; i < 10; i++) {
			cleanup(new File(inboxPath_, String.valueOf(i)), lastModified, now, delay);
		}

		// clean draft
		cleanup(draftPath_, lastModified, now, delay);

		// clean entry
		cleanup(entryPath_, lastModified, now, delay);

		// delete marker
		File deleteFlag = new File(resourcePath_, ".deleted");
		// The marker must be more than 10 s old by the clock. Once the resource directory is
		// removed, the later listings return null and those steps do nothing.
		if (deleteFlag.exists() && (System.currentTimeMillis() - deleteFlag.lastModified()) > 10000L) {
			Files.remove(resourcePath_);
		}

		// tmp entry
		cleanup(tmpPath_, lastModified, now, 60000L);

		// cleanup proc
		cleanupProc();
	}

	/**
	 * @return inbox entry count
	 */
	public int inboxSize() {
		int length = 0;
		for (int i = 0; i < 10; i++) {
			File[] entries = new File(inboxPath_, String.valueOf(i)).listFiles();
			if (entries != null) {
				length += entries.length;
			}
		}
		return length;
	}

	/**
	 * @return new entry set
	 */
	public Set<File> inboxEntries() {
		// Distinct ids are gathered first so that each id contributes only its newest inbox file.
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			File inbox = new File(inboxPath_, String.valueOf(i));
			File[] entries = inbox.listFiles();
			if (entries != null) {
				for (File entry : entries) {
					if (entry.exists()) {
						ids.add(NodeNames.getEntryId(entry));
					}
				}
			}
		}

		Set<File> entries = new HashSet<File>();
		for (String id : ids) {
			File entry = latestInboxEntry(id);
			if (entry != null && entry.exists()) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * クリーンアップ処理.
	 *
	 * @param dir base directory
	 * @param latestEntryTimestamp the latest timestamp
	 * @param timestamp timestamp
	 * @param delay in msec
	 */
	protected void cleanup(File dir, long latestEntryTimestamp, long timestamp, long delay) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			// The timestamp is taken from the name, and 0 falls back to the file modification
			// time. Removal needs an age strictly above delay.
			long lastModified = NodeNames.getTimestamp(entry);
			if (lastModified == 0) {
				lastModified = entry.lastModified();
			}
			if (latestEntryTimestamp != lastModified && entry.exists() && (timestamp - lastModified) > delay) {
				Files.remove(entry);
			}
		}
	}

	/**
	 * 各リソースのエントリ毎の最新以外のinboxを削除.
	 */
	public void cleanupOldInbox() {
		for (int i = 0; i < 10; i++) {
			File inboxPath = new File(inboxPath_, String.valueOf(i));
			File[] entries = inboxPath.listFiles();
			if (entries == null || entries.length == 0) {
				continue;
			}

			// get latests
			Map<String, File> latests = new HashMap<String, File>();
			for (File entry : entries) {
				String id = NodeNames.getEntryId(entry);
				long timestamp = NodeNames.getTimestamp(entry);
				// The strict comparison keeps the first file seen when timestamps are equal.
				if (!latests.containsKey(id) || NodeNames.getTimestamp(latests.get(id)) < timestamp) {
					latests.put(id, entry);
				}
			}

			// remove old entries
			for (File entry : entries) {
				if (entry.equals(latests.get(NodeNames.getEntryId(entry)))) {
					continue;
				}
				if (entry.exists()) {
					try {
						entry.delete();
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * 処理記録ファイルを更新.
	 *
	 * @param timestamp new timestamp
	 */
	void updateProcForce(long timestamp) {
		updateProc(timestamp, true);
	}

	/**
	 * 処理記録ファイルを更新.
	 * <p>
	 * 仕様：処理記録ファイルはタイムスタンプの新しいものが一つだけある状態とする。
	 * すなわち、タイムスタンプの古いものは削除していく。
	 *
	 * @param timestamp new timestamp
	 */
	void updateProc(long timestamp) {
		updateProc(timestamp, false);
	}

	/**
	 * 処理記録ファイルを更新.
	 * <p>
	 * 仕様：処理記録ファイルはタイムスタンプの新しいものが一つだけある状態とする。
	 * すなわち、タイムスタンプの古いものは削除していく。
	 *
	 * @param timestamp new timestamp
	 * @param force force
	 */
	private void updateProc(long timestamp, boolean force) {
		File latest = NodeNames.latestEntry(procPath_);
		// Without force, an older timestamp is ignored, but an equal one still rewrites the
		// record.
		if (!force && latest != null && NodeNames.getTimestamp(latest) > timestamp) {
			return;
		}

		// The listing is taken before the new file is created, so the delete loop removes only the
		// previous records. If creation fails, the old records are still deleted and the directory
		// can be left empty.
		File[] files = procPath_.listFiles();
		File proc = getProcPath(NodeNames.uniqueToken(timestamp));
		try {
			proc.createNewFile();
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}

		// delete old
		if (files != null) {
			for (File file : files) {
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	/**
	 * 処理記録ファイルをクリーンアップ.
	 * <p>
	 * 仕様：処理記録ファイルはタイムスタンプの新しいものが一つだけある状態とする。
	 * すなわち、タイムスタンプの古いものは削除していく。
	 */
	void cleanupProc() {
		File latest = NodeNames.latestEntry(procPath_);
		if (latest == null) {
			return;
		}

		File[] files = procPath_.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		// delete old
		for (File file : files) {
			// Only the newest record survives, and delete failures are ignored.
			if (!file.equals(latest)) {
				try {
					file.delete();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
