/*
 * Checks the file store's sort index and aggregators using LegacyEntry data written straight to
 * temporary files. The number-index test reads the index file back by hand, record by record.
 */
package jp.co.evnonix.debonair.localstorage;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;

/** The sort index and the aggregators that the file store's sorted feeds rest on. */
public class IndexAndAggregatorTest {
	static LegacyEntry entry(String id, String n) {
		LegacyEntry e = new LegacyEntry(id);
		e.setProperty("n", n);
		return e;
	}

	/**
	 * Writes count entries through LegacyEntryStream with ids e0, e1, … and n set to their index;
	 * for 3 that is e0/0, e1/1, e2/2.
	 */
	static File entryFile(int count) throws Exception {
		File file = File.createTempFile("entries", ".bin");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < count; i++) {
				LegacyEntryStream.write(out, entry("e" + i, String.valueOf(i)));
			}
		}
		return file;
	}

	@Test
	public void numberIndexMergesRunsNumerically() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("index").toFile();
		// A "Number" index on n is fed "10" and "2" in separate runs; merging numerically puts 2
		// before 10, where string order would put "10" first.
		IndexBuilder builder = new IndexBuilder(dir, "Number", "n", null, false);
		builder.feed(List.of(entry("a", "10")));
		builder.feed(List.of(entry("b", "2")));
		builder.close();
		List<String> ids = new ArrayList<String>();
		// The index file is gzip data. Each record is an id followed by an int count of UTF string
		// pairs, which are read and skipped.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new GZIPInputStream(new FileInputStream(new File(dir, ".index-n/0")))))) {
			for (int i = 0; i < 2; i++) {
				ids.add(in.readUTF());
				for (int j = in.readInt(); j > 0; j--) {
					in.readUTF();
					in.readUTF();
				}
			}
		}
		assertEquals(List.of("b", "a"), ids);
	}

	@Test
	public void aggregatorsCountEveryItem() throws Exception {
		SortAggregator sort = new SortAggregator();
		sort.setEntryFile(entryFile(2));
		sort.prepare();
		sort.run();
		assertEquals(2, sort.numberOfItems());

		DefaultAggregator blocks = new DefaultAggregator();
		blocks.setEntryFile(entryFile(3));
		blocks.setWorkspacePath(java.nio.file.Files.createTempDirectory("blocks").toFile());
		blocks.setCache(new HashMap<String, LegacyEntry>());
		// setBufSize(1) makes the buffer as small as possible; the count must still reach all 3
		// entries.
		blocks.setBufSize(1);
		blocks.prepare();
		blocks.run();
		// Waits for the first block to finish aggregating before numberOfItems is read.
		blocks.waitAggregatingFirstBlock();
		assertEquals(3, blocks.numberOfItems());
	}
}
