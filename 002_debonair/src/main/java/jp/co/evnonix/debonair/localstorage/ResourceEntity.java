/*
 * Stores one site's entries and gzip-compressed content on disk. An entry write first drops a gzip
 * file into the inbox, via a tmp file and a rename. EntryUpdater then builds a draft with
 * EntryWriter from the latest entry folder and the inbox, and renames the draft into the entry
 * folder unless a newer draft or entry exists. Reads look at the inbox first, then at the latest
 * entry folder, where the .id index maps id ranges to numbered gzip blocks. Content, inbox and
 * entry work are submitted to exclusiveExecutor_ under the per-site lock keys "content", "inbox"
 * and "entry".
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.evnonix.debonair.LegacyContentHandler;
import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.ExclusiveExecutor;

public class ResourceEntity {
	/*
	 * site_		ホスト単位のデータ格納場所
	 */
	ResourceSite site_ = null;

	/*
	 * exclusiveExecutor_	ロック単位で排他的にバックグラウンド実行するオブジェクト
	 * lockName_			ロック名。site_から算出
	 */
	ExclusiveExecutor exclusiveExecutor_;
	/**
	 * Set in the constructor to "db." plus the last path segment of the resource path, so every
	 * lock key derived from it is scoped to this site.
	 */
	String lockName_;

	/*
	 * ロック名登録。リソースごとにユニークなキーを指定すること
	 */
	String lockName(String child) {
		// For a resource folder named "foo" and child "content" this gives "db.foo.content"; tasks
		// using the same child name for the same site share one lock.
		return lockName_ + "." + child;
	}

	/*
	 * コンストラクタ
	 */
	public ResourceEntity(ResourceSite site) {
		site_ = site;

		lockName_ = "db." + site_.getResourcePath().getName();

		exclusiveExecutor_ = new ExclusiveExecutor(site_.getTmpPath());
	}

	/*
	 * inboxにいれられたエントリを読み込む。LegacyEntryと同等インターフェース。
	 * 削除済み、またはinboxにエントリがない場合はnull
	 */
	LegacyEntry readInboxEntry(String id) {
		// A delete mark hides any inbox copy, so a deleted id falls through to readEntry's
		// entry-folder lookup instead.
		if (site_.getDeletePath(id).exists()) {
			return null;
		}
		File inbox = site_.latestInboxEntry(id);
		if (inbox == null) {
			return null;
		}

		LegacyEntry entry = null;

		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					new GZIPInputStream(new FileInputStream(inbox))));
			// entry is only assigned when read succeeds, so any open or parse failure makes the
			// catch return null.
			entry = LegacyEntryStream.read(in);
		} catch (Exception e) {
			return entry;
		} finally {
			Streams.close(in);
		}
		return entry;
	}

	/*
	 * エントリを読み込む。LegacyEntryと同等インターフェース。
	 */
	public LegacyEntry readEntry(String id) {
		return readEntry(id, true);
	}

	/**
	 * Treats the .id file as the old layout when its first two bytes are the gzip magic 0x1f 0x8b.
	 * A file shorter than two bytes, which includes a missing one with length 0, counts as the new
	 * layout, while a read error counts as the old layout so the caller falls back to a full scan.
	 */
	boolean isInvalidIdList(File entryPath) {
		File idList = new File(entryPath, ".id");

		if (idList.length() < 2) {
			return false;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(idList);
			if (in.read() == 0x1f && in.read() == 0x8b) {
				return true;
			}
		} catch (Exception e) {
			return true;
		} catch (Throwable e) {
			// Errors and other non-Exception throwables are rethrown rather than swallowed.
			throw e;
		} finally {
			Streams.close(in);
		}

		return false;
	}

	/*
	 * checkInboxがtrueの場合は先にinboxのデータを読み込む
	 */
	public LegacyEntry readEntry(String id, boolean checkInbox) {
		LegacyEntry ret = null;

		// inboxチェック
		if (checkInbox) {
			ret = readInboxEntry(id);
			if (ret != null) {
				return ret;
			}
		}

		// entryフォルダを捜す
		File entryPath = NodeNames.latestEntry(site_.getEntryPath());
		// NodeNames picks which entry folder is the newest; with none published the lookup returns
		// null.
		if (entryPath == null || !entryPath.exists()) {
			return null;
		}

		// 旧形式(gzip圧縮されたIDファイル)でのデータの場合
		if (isInvalidIdList(entryPath)) {
			/*
			 * IDファイルを使わず、全ブロックを順に検索する
			 */
			for (int i = 0; true; i++) {
				// Blocks are scanned as 0, 1, 2 and so on, and the first missing number ends the
				// scan. A block that fails to open or parse is logged and skipped, and the next
				// one is tried.
				File entryFile = new File(entryPath, String.valueOf(i));
				if (!entryFile.exists()) {
					break;
				}
				DataInputStream in = null;
				try {
					in = new DataInputStream(new BufferedInputStream(
							new GZIPInputStream(new FileInputStream(entryFile))));
					ret = LegacyEntryStream.find(in, id);
					if (ret != null) {
						return ret;
					}
				} catch (Exception e) {
					Throwables.printStackTrace(e);
				} finally {
					Streams.close(in);
				}
			}

			return null;
		}

		// IDファイルから該当するブロックを取得
		int blockId = specifyBlock(entryPath, id);
		if (blockId == -1) {
			return null;
		}

		// 該当ブロックのデータを読み込む
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					new GZIPInputStream(new FileInputStream(
							new File(entryPath, String.valueOf(blockId))))));
			ret = LegacyEntryStream.find(in, id);

			// 削除マークがつけられている場合は管理用のフラグを付加
			if (ret != null && site_.getDeletePath(id).exists()) {
				// Only this indexed path adds the "delete" flag; the full-scan path above returns
				// a marked entry without it.
				ret.metadata.put("delete", Boolean.valueOf(true));
			}
		} catch (Exception e) {
			Throwables.printStackTrace(e);
			return ret;
		} finally {
			Streams.close(in);
		}

		return ret;
	}

	/*
	 * リソースコンテントを読み込む別スレッドで読み込みをする
	 */
	class ContentReader implements Runnable {
		/**
		 * A new ContentReader is made per call, so these fields carry one request's arguments into
		 * run().
		 */
		String id;
		LegacyContentHandler contentHandler;
		boolean result_ = false;

		public boolean read(String id, LegacyContentHandler contentHandler) {
			this.id = id;
			this.contentHandler = contentHandler;

			exclusiveExecutor_.execute(this, lockName("content"));
			// result_ is read right after execute returns, so it reflects this read only if the
			// task has run by then; otherwise it is still false.
			return result_;
		}

		@Override
		public void run() {
			// Reset first, so a missing file or any failure leaves false.
			result_ = false;
			File contentFile = site_.getContentPath(id);

			// コンテントデータがない場合
			if (!contentFile.exists()) {
				return;
			}

			InputStream in = null;
			try {
				// gzipのまま受け取るハンドラにはファイルをそのまま渡す
				in = contentHandler.isGzipStream() ?
						new BufferedInputStream(new FileInputStream(contentFile)) :
						new BufferedInputStream(new GZIPInputStream(new FileInputStream(contentFile)));
				// Handlers that report isGzipStream get the stored compressed bytes; others get a
				// decompressed stream.
				contentHandler.stream(in);
				// Only reached when stream() returns without throwing.
				result_ = true;
			} catch (IOException e) {
				Throwables.printStackTrace(e);
				return;
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				return;
			} catch (Throwable e) {
				Throwables.printStackTrace(e);
				return;
			} finally {
				Streams.close(in);
			}
		}
	};

	/*
	 * リソースコンテントを読み込む
	 */
	public boolean readContent(String id, LegacyContentHandler contentHandler) {
		return new ContentReader().read(id, contentHandler);
	}

	/*
	 * リソースのエントリを更新する。inboxに投稿してからエントリを更新する。
	 */
	public void writeEntry(LegacyEntry entry, String indexType,
			Collection<String> indexKeys,
			Collection<String> indexProperties, LegacyFeedFilter filter) {
		// The "updated" timestamp names both the inbox file and the draft built from it.
		long timestamp = entry.metadata.getAsLong("updated");

		// post to inbox file
		postToInbox(entry, timestamp);

		// building drafts and publish
		updateEntry(timestamp, indexType, indexKeys, indexProperties, filter);
	}

	/*
	 * リソースコンテントを更新する別スレッドで書き込みをする
	 */
	class ContentWriter implements Runnable {
		/**
		 * Stays -1 when the write fails or has not run by the time write() returns.
		 */
		long ret_ = -1;
		String id;
		InputStream contentStream;
		long contentLength;

		public long write(String id, InputStream contentStream,
				long contentLength) {
			this.id = id;
			this.contentStream = contentStream;
			this.contentLength = contentLength;

			exclusiveExecutor_.execute(this, lockName("content"));
			return ret_;
		}

		@Override
		public void run() {
			OutputStream out = null;
			try {
				// Opening the FileOutputStream replaces any existing content file; data is stored
				// gzip-compressed.
				out = new BufferedOutputStream(new GZIPOutputStream(
						new FileOutputStream(site_.getContentPath(id))));
				long length = 0;
				// A positive length caps how much is copied; zero or a negative value copies to
				// end of stream.
				if (contentLength > 0) {
					length = Streams.transfer(contentStream, out, contentLength);
				} else {
					length = Streams.transfer(contentStream, out);
				}
				ret_ = length;
			} catch (IOException e) {
				Throwables.printStackTrace(e);
				return;
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				return;
			} catch (Throwable e) {
				Throwables.printStackTrace(e);
				return;
			} finally {
				// Closing finishes the gzip trailer; until then the file is not a complete gzip
				// stream.
				Streams.close(out);
			}
		}
	};

	/*
	 * リソースコンテントを更新する
	 */
	public long writeContent(String id, InputStream contentStream,
			long contentLength) {
		return new ContentWriter().write(id, contentStream, contentLength);
	}

	/*
	 * リソースコンテントのサイズを取得する
	 */
	public long getContentGzipLength(String id) {
		File contentFile = site_.getContentPath(id);

		// This is the compressed size on disk, 0 when no content exists.
		return contentFile.exists() ? contentFile.length() : 0;
	}

	/*
	 * リソースを削除。 削除マークをつける
	 */
	public void deleteEntry(String id) {
		try {
			// Deleting only creates a mark file. readInboxEntry then ignores the inbox copy,
			// readEntry's indexed path tags the entry, and publishEntry later posts a delete entry
			// for marks more than a day older than the published draft.
			Files.touch(site_.getDeletePath(id));
		} catch (Throwable e) {
			Throwables.printStackTrace(e);
		}
	}

	/*
	 * コンテントを削除
	 */
	public void deleteContent(String id) {

		exclusiveExecutor_.execute(
				new Runnable() {
					public void run() {
						File contentFile = site_.getContentPath(id);

						if (contentFile.exists()) {
							// Run under the "content" lock so it cannot overlap a ContentReader or
							// ContentWriter for this site.
							contentFile.delete();
						}
					}
				}, lockName("content"));
	}

	/*
	 * コンテントを移動
	 */
	public void moveContent(String id, File dest) {

		exclusiveExecutor_.execute(
				new Runnable() {
					public void run() {
						File contentFile = site_.getContentPath(id);

						if (contentFile.exists()) {
							// The renameTo result is ignored, so a failed move leaves the content
							// in place.
							contentFile.renameTo(dest);
						}
					}
				}, lockName("content"));
	}

	/*
	 * サイト情報を取得
	 */
	public ResourceSite getSite() {
		return site_;
	}

	/*
	 * draft中であれば真
	 */
	public boolean isDraftBuilding() {
		return isDraftBuilding(site_.getDraftPath().listFiles());
	}

	/*
	 * draft中であれば真（3時間以内のドラフトがある場合）
	 */
	public boolean isDraftBuilding(File[] drafts) {
		if (drafts == null || drafts.length == 0) {
			return false;
		}
		long now = System.currentTimeMillis();
		for (File draft : drafts) {
			// 3 * 60 * 60 * 1000 = 10,800,000 ms; a draft with an older timestamp is not counted
			// as being built.
			if (now - NodeNames.getTimestamp(draft) <= 3 * 60 * 60 * 1000) {
				return true;
			}
		}

		return false;
	}

	/*
	 * クリーンアップ
	 */
	final Runnable cleanupTask_ = new Runnable() {
		public void run() {
			site_.cleanup();
		}
	};

	public void cleanup() {
		// draft更新中は控えるべき
		if (isDraftBuilding()) {
			return;
		}

		// Inbox cleanup takes the inbox lock and site cleanup the entry lock, so each waits for
		// writers in the same area.
		exclusiveExecutor_.execute(inboxCleanupTask_, lockName("inbox"));
		exclusiveExecutor_.execute(cleanupTask_, lockName("entry"));
	}

	final Runnable inboxCleanupTask_ = new Runnable() {
		public void run() {
			site_.cleanupOldInbox();
		}
	};

	/*
	 * エントリをinboxにファイル書き込みするタスク
	 */
	class PostToInboxTask implements Runnable {
		LegacyEntry entry;
		long timestamp;

		public PostToInboxTask(LegacyEntry entry, long timestamp) {
			this.entry = entry;
			this.timestamp = timestamp;
		}

		public void run() {
			// site_.updateProc(timestamp) is called before the inbox file is written.
			site_.updateProc(timestamp);

			OutputStream out = null;
			try {
				// For id "a1" the name is "$a1$" followed by the unique token for the timestamp.
				String filename = "$" + entry.id + "$"
						+ NodeNames.uniqueToken(timestamp);

				File tempEntry = site_.getTmpPath(filename);
				File dest = site_.getInboxPath(filename);
				out = new BufferedOutputStream(
						new GZIPOutputStream(new FileOutputStream(tempEntry)));
				EntryWriter.writeEntry(out, entry);
				// Closed before the rename so the gzip trailer is complete and the inbox only ever
				// receives a full file; the renameTo result is not checked.
				out.close();
				tempEntry.renameTo(dest);
			} catch (Exception e) {
				Throwables.printStackTrace(e);
				return;
			} finally {
				Streams.close(out);
			}
		}
	}

	public void postToInbox(LegacyEntry entry, long timestamp) {
		exclusiveExecutor_.execute(new PostToInboxTask(entry, timestamp),
				lockName("inbox"));
	}

	/**
	 * Moves the gzip .id to tmp.id, then decompresses it into a new .id, giving the plain format
	 * that specifyBlock reads. On success tmp.id is left beside it.
	 */
	void convert904FormatIdFile(File src) {
		File tmp = new File(src.getParent(), "tmp.id");
		DataOutputStream out = null;
		DataInputStream in = null;
		try {
			src.renameTo(tmp);
			out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(src)));
			in = new DataInputStream(new BufferedInputStream(
					new GZIPInputStream(new FileInputStream(tmp))));
			Streams.transfer(in, out);
		} catch (IOException e) {
			Throwables.printStackTrace(e);
			// The partial .id is dropped and the original moved back, so lookups still find it.
			Streams.close(out);
			src.delete();
			tmp.renameTo(src);
			return;
		} finally {
			Streams.close(out);
			Streams.close(in);
		}
	}

	/**
	 * Checks three bytes, the gzip magic 0x1f 0x8b plus method byte 0x08. An unreadable file also
	 * counts as old format, so conversion is attempted.
	 */
	boolean is904FormatIdFile(File file) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			int buf[] = new int[3];
			buf[0] = in.read();
			buf[1] = in.read();
			buf[2] = in.read();

			if (buf[0] == 0x1f && buf[1] == 0x8b && buf[2] == 0x08) {
				return true;
			}

		} catch (Exception e) {
			return true;
		} finally {
			Streams.close(in);
		}
		return false;
	}

	/**
	 * The .id file holds records of an int block number followed by UTF begin and end ids. The
	 * first record whose inclusive range contains id, by String.compareTo, wins: with records
	 * (0,"a","b") and (3,"c","f"), id "d" gives 3. End of file or a read error without a match
	 * gives -1.
	 */
	public int specifyBlock(File entryPath, String id) {
		File idList = new File(entryPath, ".id");
		if (!idList.exists()) {
			return -1;
		}
		if (is904FormatIdFile(idList)) {
			convert904FormatIdFile(idList);
		}

		int blockId = 0;
		String begin = "", end = "";
		boolean found = false;

		// IDファイルを読み込む
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(idList)));
			while (true) {
				try {
					// blockidを読む
					blockId = in.readInt();

					// 開始エントリ名・最終エントリ名を読む
					begin = in.readUTF();
					end = in.readUTF();
					if (begin.compareTo(id) <= 0 && id.compareTo(end) <= 0) {
						found = true;
						break;
					}
				} catch (EOFException e) {
					break;
				}
			}
		} catch (Exception e) {
			Throwables.printStackTrace(e);
		} finally {
			Streams.close(in);
		}

		return found ? blockId : -1;
	}

	/*
	 * ドラフトを構築して公開する
	 * 
	 * ドラフト名にはタイムスタンプが含まれる
	 */
	class EntryUpdater implements Runnable {
		long timestamp;
		String indexType;
		Collection<String> indexKeys;
		Collection<String> indexProperties;
		LegacyFeedFilter filter;

		public EntryUpdater() {
		}

		public void update(long timestamp, String indexType,
				Collection<String> indexKeys,
				Collection<String> indexProperties, LegacyFeedFilter filter) {
			this.timestamp = timestamp;
			this.indexType = indexType;
			this.indexKeys = indexKeys;
			this.indexProperties = indexProperties;
			this.filter = filter;

			exclusiveExecutor_.execute(this, lockName("entry"));
		}

		public void run() {
			// タイムスタンプが0、または最新エントリと同じ場合は終了
			if (timestamp == 0) {
				return;
			}
			File latestEntry = NodeNames.latestEntry(site_.getEntryPath());
			// An entry with this exact timestamp is already published, so rebuilding would change
			// nothing.
			if (latestEntry != null && NodeNames.getTimestamp(latestEntry) == timestamp) {
				return;
			}

			// draft output
			File draft = writeDraft(timestamp, indexType, indexKeys,
					indexProperties);

			// draftが作成されなかった場合は終了
			if (draft == null) {
				return;
			}

			// より新しいドラフトがあれば破棄し、なければpublishする
			if (existsNewerDraft(timestamp, draft)) {
				Files.remove(draft);
			} else {
				publishEntry(draft, filter);
			}
		}

	}

	/*
	 * 特定のtimestampをもとにしてインデックスを再構築する
	 */
	public void updateEntry(long timestamp, String indexType,
			Collection<String> indexKeys,
			Collection<String> indexProperties, LegacyFeedFilter filter) {
		new EntryUpdater().update(timestamp, indexType, indexKeys, indexProperties,
				filter);
	}

	/*
	 * 期限切れのエントリを取得する
	 */
	public Set<String> expiredEntries() {
		// Reads UTF ids from the latest entry folder's .expired file until end of file. A read
		// error keeps the ids read so far, and no folder or no file yields an empty set.
		Set<String> entries = new HashSet<String>();

		// entryフォルダを捜す
		File latestEntry = NodeNames.latestEntry(site_.getEntryPath());
		if (latestEntry == null || !latestEntry.exists()) {
			return entries;
		}
		File expiredFile = new File(latestEntry, ".expired");

		// 期限切れのエントリがない場合
		if (!expiredFile.exists()) {
			return entries;
		}

		// 期限切れのデータを読み込む
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(
					expiredFile)));
			while (true) {
				try {
					String entryId = in.readUTF();
					entries.add(entryId);
				} catch (EOFException e) {
					break;
				}
			}

		} catch (Exception e) {
			Throwables.printStackTrace(e);
		}
		Streams.close(in);

		return entries;
	}

	/*
	 * ドラフトを新しく作成する。 作成するドラフトに対して作成中のドラフトの方が新しい場合は構築を中止する
	 */
	protected File writeDraft(long timestamp, String indexType,
			Collection<String> indexKeys,
			Collection<String> indexProperties) {
		// The draft is named by the timestamp's unique token, which existsNewerDraft compares by
		// name on ties.
		File draft = new File(site_.getDraftPath(),
				NodeNames.uniqueToken(timestamp));

		if (existsNewerDraft(timestamp, draft)) {
			return null;
		}

		EntryWriter entryWriter = new EntryWriter(
				NodeNames.latestEntry(site_.getEntryPath()),
				site_.getInboxPath(), draft, indexType, indexKeys,
				indexProperties, timestamp, this);

		// Runs in the current thread, so the draft is built while this task holds the entry lock
		// when called from EntryUpdater.
		entryWriter.run();

		return entryWriter.cancelled() ? null : draft;
	}

	/*
	 * タイムスタンプより新しいドラフトが存在する場合は真
	 * 
	 * @param	timestamp	基準にするタイムスタンプ
	 * @param	draft		呼び出し元のドラフト
	 */
	protected boolean existsNewerDraft(long timestamp, File draft) {
		// 最新エントリがtimestamp以降のものであれば真
		File latestEntry = NodeNames.latestEntry(site_.getEntryPath());
		// With nothing published yet, other drafts are not consulted and the build always
		// proceeds.
		if (latestEntry == null) {
			return false;
		}
		if (latestEntry != null && NodeNames.getTimestamp(latestEntry) >= timestamp) {
			return true;
		}

		// 作成中のpathを取得
		File[] drafts = site_.getDraftPath().listFiles();

		// 構築中のドラフトがない場合はドラフトを作成できる
		if (!isDraftBuilding(drafts)) {
			// Drafts older than three hours are ignored, so only recent builds can block this one.
			return false;
		}

		// ドラフトのタイムスタンプが同じ場合、 より新しいドラフトがある場合は構築中止
		for (File otherDraft : drafts) {
			// On equal timestamps the other draft wins if it was modified later or its name sorts
			// higher. The caller's own draft compares equal to itself and never blocks itself. A
			// draft not yet created has lastModified 0, so any existing same-timestamp draft wins.
			long otherTimestamp = NodeNames.getTimestamp(otherDraft);
			if (otherTimestamp > timestamp) {
				return true;
			}
			if (otherTimestamp == timestamp) {
				if (otherDraft.lastModified() > draft.lastModified()) {
					return true;
				}
				if (otherDraft.getName().compareTo(draft.getName()) > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * エントリをドラフトから移動することを試みる。 3回まで試みる。
	 */
	protected void publishEntry(File draft, LegacyFeedFilter filter) {
		long draftTimestamp = NodeNames.getTimestamp(draft);

		// 同じか新しいエントリがすでに公開済みならドラフトを削除して終了
		File latestEntry = NodeNames.latestEntry(site_.getEntryPath());
		// A published entry as new as the draft makes the draft obsolete, so it is deleted instead
		// of published.
		if (latestEntry != null
				&& NodeNames.getTimestamp(latestEntry) >= draftTimestamp) {
			if (draft.exists()) {
				try {
					Files.remove(draft);
				} catch (Exception e) {
				}
			}
			return;
		}

		site_.getEntryPath().mkdirs();
		File dest = new File(site_.getEntryPath(), draft.getName());

		// entry/ にdraftから同じ名前で移動する
		boolean published = false;
		// Up to three renames; each failure sleeps 1 second, so this gives up after about 3
		// seconds. A success sleeps 100 ms. Interrupts are ignored.
		for (int i = 0; i < 3; ++i) {
			// 移動に成功したらループを抜ける
			if (draft.renameTo(dest)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				published = true;
				break;
			}

			// 移動に成功しなかったら1秒sleep
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		// 移動できなかった場合は終了
		if (!published) {
			return;
		}

		// 1日以上前から削除フラグがたっているエントリをinbox/に投稿
		File[] deleteFlags = site_.getDeletePath().listFiles();

		if (deleteFlags != null) {
			for (File file : deleteFlags) {
				// Marks whose file time is more than 86,400,000 ms (24 hours) before the draft
				// timestamp become "delete" entries in the inbox, and the mark file is removed.
				// The inbox post is queued under the inbox lock, not the entry lock held here.
				if (draftTimestamp - file.lastModified() > 24 * 60 * 60 * 1000) {
					try {
						LegacyEntry deleteInboxEntry = new LegacyEntry(
								file.getName());
						deleteInboxEntry.metadata.put("delete",
								Boolean.valueOf(true));

						postToInbox(deleteInboxEntry, draftTimestamp);
						file.delete();
					} catch (Throwable e) {
					}
				}
			}
		}

		// フィルタが指定されている場合はフィード件数を算出する
		if (filter != null
				&& filter.toQueryStringWithoutRange().length() > 0) {
			try {
				LocalFeedStream.getNumberOfSize(dest, filter, this, site_);
			} catch (IOException e) {
				Throwables.printStackTrace(e);
			}
		}

	}

}
