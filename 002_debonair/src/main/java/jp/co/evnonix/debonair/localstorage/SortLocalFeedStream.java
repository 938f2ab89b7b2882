package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

/**
 * SortLocalFeedStreamクラス.
 * <p>
 * ソート用インデックスを使ってエントリーを読み出す。
 *
 * @see LegacyFeedFilter
 * @see LegacyEntry
 */
public class SortLocalFeedStream extends LocalFeedStream {
	File baseDir_;
	int index_;
	boolean eof_;

	/**
	 * Constructor.
	 *
	 * @param resource resource
	 * @param filter filter
	 * @param indexProperties index properties
	 */
	public SortLocalFeedStream(Resource resource, LegacyFeedFilter filter, Collection<String> indexProperties) {
		super(resource, filter);

		// フィルタ指定時はインデックスを作成して完了を待つ
		if (filter != null) {
			// Only a filtered stream gets an index. With a null filter, baseDir_ stays null and
			// fillBuf returns without reading.
			buildIndex(filter, indexProperties);
			waitDone();
		}
	}

	void waitDone() {
		if (baseDir_ != null && baseDir_.exists()) {
			File checkFile = new File(baseDir_, ".done");
			// Polls every 300 ms and returns once .done exists, or once a failed build has removed
			// the directory; interrupts are swallowed. Nothing waits when no index directory was
			// set or it does not exist.
			while (!checkFile.exists() && baseDir_.exists()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	void buildIndex(LegacyFeedFilter filter, Collection<String> indexProperties) {
		if (entryPath_ == null) {
			return;
		}

		if (filter.sortProperty.length() > 0) {
			// Sorting on "title" gives ".index-title", or ".rindex-title" when reversed. An empty
			// sort property builds nothing.
			baseDir_ = new File(entryPath_, (filter.reverseSort ? ".rindex-" : ".index-") + filter.sortProperty);
			// An existing directory means another caller built or is building the index, so this
			// one returns and waits in waitDone.
			if (baseDir_.exists()) {
				return;
			}
			try {
				baseDir_.mkdirs();
				File lockFile = new File(baseDir_, ".build");
				// createNewFile is atomic, so only one caller gets the .build lock and builds.
				if (!lockFile.createNewFile()) {
					return;
				}
			} catch (Throwable e) {
				// Without the lock no one builds, so the directory goes and waiters stop.
				Files.remove(baseDir_);
				return;
			}

			File checkFile = new File(baseDir_, ".done");
			if (checkFile.exists()) {
				return;
			}

			File indexFile = new File(baseDir_, "0");
			if (!indexFile.exists()) {
				try {
					buildIndex(filter, filter.sortPropertyType, filter.sortProperty, filter.reverseSort, indexProperties);
				} catch (Throwable e) {
					// A failed build leaves no index directory, so waiters stop and a later stream
					// builds it again.
					Throwables.printStackTrace(e);
					Files.remove(baseDir_);
				}
			}
		}
	}

	void buildIndex(LegacyFeedFilter filter, String type, String key, boolean reverse, Collection<String> indexProperties) {

		IndexBuilder builder = new IndexBuilder(entryPath_, type, key, indexProperties, reverse);

		// Blocks are named 0, 1, 2 and so on, and the first missing number ends the scan. A block
		// that fails to read is logged and skipped.
		for (int i = 0; ; i++) {
			File block = new File(entryPath_, String.valueOf(i));
			if (!block.exists()) {
				break;
			}

			DataInputStream in = null;
			try {
				// create inputstream for entry
				in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(block))));

				// read entry blocks
				List<LegacyEntry> entries = new ArrayList<LegacyEntry>();
				for (LegacyEntry entry = LegacyEntryStream.read(in); entry != null; entry = LegacyEntryStream.read(in)) {
					// エンティティからインボックスを読み込み
					LegacyEntry inboxEntry = resource_.getEntity().readInboxEntry(entry.id);
					if (inboxEntry != null) {
						entry = inboxEntry;
					}

					// インボックスまたはリソースエンティティで削除フラグがセットされていたらスキップ
					if (entry.metadata.getAsBool("delete") || resource_.getSite().getDeletePath(entry.id).exists()) {
						continue;
					}

					// add to list
					entries.add(entry);
				}

				// feed to builder
				builder.feed(entries);
			} catch (Exception e) {
				Throwables.printStackTrace(e);
			} finally {
				Streams.close(in);
			}
		}

		// close builder
		builder.close();
	}

	/**
	 * データの読み出し.
	 */
	@Override
	protected void fillBuf() {
		if (eof_) {
			return;
		}
		// The 500 limit is checked once per call. A whole index file is read after it, so the
		// buffer can grow past 500.
		if (entryPath_ == null || entriesBuf_.size() >= QUEUE_BUF_SIZE) {
			return;
		}

		if (baseDir_ == null) {
			return;
		}

		// wait until index file ready
		waitDone();

		for (;;) {
			File indexFile = new File(baseDir_, String.valueOf(index_));
			if (!indexFile.exists()) {
				eof_ = true;
				break;
			}

			// get next block of entries
			DataInputStream in = null;
			try {
				// create stream
				in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(indexFile))));

				// read entry
				for (;;) {
					// Each record is a UTF id, an int property count, then that many UTF
					// name/value pairs. Reading ends at EOFException, the only path that advances
					// index_ to the next file.
					String id = in.readUTF();
					LegacyEntry entry = new LegacyEntry(id);
					int size = in.readInt();
					for (int i = 0; i < size; i++) {
						entry.setProperty(in.readUTF(), in.readUTF());
					}

					// エンティティからインボックスを読み込み
					LegacyEntry inboxEntry = resource_.getEntity().readInboxEntry(id);
					if (inboxEntry != null) {
						entry = inboxEntry;
					}

					// インボックスまたはリソースエンティティで削除フラグがセットされていたらスキップ
					if (entry.metadata.getAsBool("delete") || resource_.getSite().getDeletePath(entry.id).exists()) {
						continue;
					}

					// 期限切れまたは移動済みはスキップ
					if (LegacyEntryStream.isExpiredOrMoved(entry)) {
						continue;
					}

					// filter
					if (filter_ != null && !filter_.match(entry)) {
						continue;
					}

					// add to list
					entriesBuf_.add(entry);
				}

			} catch (EOFException eof) {
				// index_ を進める
				index_++;
			} catch (Exception e) {
				// An unreadable index file is skipped, not opened again.
				Throwables.printStackTrace(e);
				index_++;
			}

			Streams.close(in);

			// 結果がなければ一つ後のインデックスを見に行く
			if (entriesBuf_.isEmpty()) {
				// An empty buffer moves on to the next index file, and eof_ is set when that file
				// does not exist.
				continue;
			} else {
				break;
			}
		}
	}
}
