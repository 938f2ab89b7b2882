package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.io.Streams;

/**
 * SortAggregatorクラス.
 */
class SortAggregator extends Aggregator {
	DataInputStream in_;
	int numberOfItems_;

	@Override
	public void prepare() {
		// in_ stays null when there is no entry file. A stream that cannot be opened is a failure
		// that reaches the caller.
		File entryFile = getEntryFile();
		if (entryFile == null) {
			return;
		}

		try {
			in_ = new DataInputStream(new BufferedInputStream(new FileInputStream(entryFile)));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	@Override
	public void run() {
		LegacyEntry entry = new LegacyEntry();
		try {
			// Reads every record into the same reused entry until read returns false. The stream
			// is closed in every case.
			while (LegacyEntryStream.read(in_, entry)) {
				numberOfItems_++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Streams.close(in_);
		}
	}

	@Override
	public void waitAggregatingFirstBlock() {
	}

	@Override
	public int numberOfItems() {
		return numberOfItems_;
	}
}
