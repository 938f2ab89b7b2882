/*
 * Builds a sorted index over one entry property in a ".index-" or ".rindex-" directory by an
 * external merge sort. Each feed() call sorts one batch by property value, then by id, in
 * ascending or descending order, and writes it as a gzip run file "wk.N". close() repeatedly
 * merges the runs three or two at a time into lower-numbered runs until a single one is left.
 * split() then rewrites that run into numbered chunk files of 1024 records and drops a ".done"
 * marker. Every run record is a UTF value, a UTF id, an int property count and that many UTF
 * key/value pairs.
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

public class IndexBuilder {
    File todir_;
    String indexType_;
    String indexName_;
    Set<String> properties_ = new HashSet<String>();
    boolean reverse_;
    /**
     * Number of the next run file; each feed call writes "wk.<index_>" and increments it, so runs
     * are numbered from 0 with no gaps.
     */
    int index_;

    public IndexBuilder(File todir, String indexType, String indexName, Collection<String> properties, boolean reverse) {
        todir_ = new File(todir, (reverse ? ".rindex-" : ".index-") + indexName);
        indexType_ = indexType;
        indexName_ = indexName;
        if (properties != null) {
            properties_.addAll(properties);
        }
        reverse_ = reverse;
    }

    /**
     * Leaves indexType_ null, so values sort as strings, and reverse_ false.
     */
    public IndexBuilder(File todir, String indexName, Collection<String> properties) {
        todir_ = new File(todir, ".index-" + indexName);
        indexName_ = indexName;
        if (properties != null) {
            properties_.addAll(properties);
        }
    }

    public void feed(List<LegacyEntry> entries) {
        feedMergeSort(entries);
    }

    public void close() {
        closeMergeSort();
    }

    /**
     * Orders entries that share a value by id, descending when reverse_; within one value the
     * TreeSet keeps one entry per id.
     */
    Comparator<LegacyEntry> entryIdComparator_ = new Comparator<LegacyEntry>() {
        @Override
        public int compare(LegacyEntry o1, LegacyEntry o2) {
            return
                reverse_ ?
                o2.id.compareTo(o1.id) :
                o1.id.compareTo(o2.id);
        }
    };

    public void feedMergeSort(List<LegacyEntry> entries) {
        // A null, empty or unknown type falls back to string order, so only "Number" sorts
        // numerically.
        if (indexType_ == null || indexType_.equals("")) {
            feedMergeSortOfString(entries);
            return;
        }
        if (indexType_.equals("Number")) {
            feedMergeSortOfInteger(entries);
            return;
        }
        if (indexType_.equals("String")) {
            feedMergeSortOfString(entries);
            return;
        }
        feedMergeSortOfString(entries);
    }

    public void feedMergeSortOfString(List<LegacyEntry> entries) {
        Map<String, Set<LegacyEntry>> indexedEntries =
            reverse_ ?
            new TreeMap<String, Set<LegacyEntry>>(Collections.reverseOrder()) :
            new TreeMap<String, Set<LegacyEntry>>();
        for (LegacyEntry entry: entries) {
            if (LegacyEntryStream.isExpired(entry)) {
                // 有効期限切れのエントリーはスキップ
                continue;
            }
            String value = entry.getProperty(indexName_);
            if (!indexedEntries.containsKey(value)) {
                indexedEntries.put(value, new TreeSet<LegacyEntry>(entryIdComparator_));
            }
            indexedEntries.get(value).add(entry);
        }
        todir_.mkdirs();
        DataOutputStream out = null;
        // The counter is bumped before writing, so a failed batch still uses up its number.
        File outFile = new File(todir_, "wk." + String.valueOf(index_));
        index_++;
        try {
            out = new DataOutputStream(
                new BufferedOutputStream(
                    new GZIPOutputStream(
                        new FileOutputStream(outFile))));
            for (String value: indexedEntries.keySet()) {
                for (LegacyEntry entry: indexedEntries.get(value)) {
                    write(out, value, entry);
                }
            }
        } catch (Exception e) {
            // A run that could not be written in full fails the build instead of being kept.
            throw new RuntimeException(e);
        } finally {
            Streams.close(out);
        }
    }

    public void feedMergeSortOfInteger(List<LegacyEntry> entries) {
        Map<Integer, Set<LegacyEntry>> indexedEntries =
            reverse_ ?
            new TreeMap<Integer, Set<LegacyEntry>>(Collections.reverseOrder()) :
            new TreeMap<Integer, Set<LegacyEntry>>();
        for (LegacyEntry entry: entries) {
            if (LegacyEntryStream.isExpired(entry)) {
                // 有効期限切れのエントリーはスキップ
                continue;
            }
            // A value that does not parse, including a missing one, sorts as Integer.MAX_VALUE:
            // "abc" becomes 2147483647, which places it last in an ascending index and first in a
            // reversed one.
            Integer value = Integer.MAX_VALUE;
            try {
                value = Integer.valueOf(entry.getProperty(indexName_));
            } catch (NumberFormatException e) {
                value = Integer.MAX_VALUE;
            }
            if (!indexedEntries.containsKey(value)) {
                indexedEntries.put(value, new TreeSet<LegacyEntry>(entryIdComparator_));
            }
            indexedEntries.get(value).add(entry);
        }
        todir_.mkdirs();
        DataOutputStream out = null;
        File outFile = new File(todir_, "wk." + String.valueOf(index_));
        index_++;
        try {
            out = new DataOutputStream(
                new BufferedOutputStream(
                    new GZIPOutputStream(
                        new FileOutputStream(outFile))));
            for (Integer value: indexedEntries.keySet()) {
                for (LegacyEntry entry: indexedEntries.get(value)) {
                    // Numbers are stored as decimal text, so the merge step parses them again to
                    // compare.
                    write(out, String.valueOf(value), entry);
                }
            }
        } catch (Exception e) {
            // A run that could not be written in full fails the build instead of being kept.
            throw new RuntimeException(e);
        } finally {
            Streams.close(out);
        }
    }

    /**
     * One pass merges groups of three runs into wk.0, wk.1, and so on. With five runs, 0–2 become
     * wk.0 and 3–4 become wk.1; the next pass merges those into wk.0; the pass after that finds no
     * wk.1 and splits. With four runs, wk.3 has no partner and is renamed to wk.1.
     */
    public void closeMergeSort() {
        boolean moreMerge = true;
        while (true) {
            int i = 0;
            int index = 0;
            while (true) {
                File file1 = new File(todir_, "wk." + String.valueOf(i));
                File file2 = new File(todir_, "wk." + String.valueOf(i + 1));
                File file3 = new File(todir_, "wk." + String.valueOf(i + 2));
                if (!file2.exists()) {
                    if (i == 0) {
                        moreMerge = false;
                    } else {
                        // A single leftover run is moved down to the next free number without
                        // being rewritten.
                        file1.renameTo(new File(todir_, "wk." + String.valueOf(index)));
                    }
                    if (!moreMerge) {
                        split();
                        return;
                    }
                    break;
                }
                if (file3.exists()) {
                    merge(file1, file2, file3, index);
                } else {
                    merge(file1, file2, index);
                }
                i += 3;
                index++;
            }
        }
    }

    /**
     * A read cursor over one run file that holds its current record. A missing file yields no
     * records, and close() deletes the file.
     */
    class EntryIndexQueue {
        File file_;
        DataInputStream in_;
        boolean hasMore_;
        String value_;
        String id_;
        Map<String, String> properties_ = new HashMap<String, String>();

        EntryIndexQueue(File file) {
            file_ = file;
            if (!file_.exists()) {
                file_ = null;
                return;
            }
            try {
                in_ = new DataInputStream(
                    new BufferedInputStream(
                        new GZIPInputStream(
                            new FileInputStream(file))));
                // Loads the first record so that hasMore() is meaningful straight away.
                next();
            } catch (Exception e) {
                Throwables.printStackTrace(e);
            }
        }

        void close() {
            Streams.close(in_);
            if (file_ != null) {
                file_.delete();
            }
        }

        boolean hasMore() {
            return hasMore_;
        }

        String value() {
            return value_;
        }

        String id() {
            return id_;
        }

        Map<String, String> properties() {
            return properties_;
        }

        /**
         * Picks whichever queue's current value comes first in index order, skipping exhausted
         * queues. Values of a "Number" index are compared as numbers, others as strings, and on a
         * tie this queue wins.
         */
        EntryIndexQueue or(EntryIndexQueue another) {
            if (!hasMore()) {
                return another;
            }
            if (!another.hasMore()) {
                return this;
            }
            // Numeric comparison keeps "9" before "10", where string order would put "10" first.
            int c = "Number".equals(indexType_) ?
                Integer.valueOf(value()).compareTo(Integer.valueOf(another.value())) :
                value().compareTo(another.value());
            return
                reverse_ ?
                c >= 0 ? this : another :
                c <= 0 ? this : another;
        }

        void next() {
            // Ends the queue on end of file quietly, and on any other read error after printing
            // it.
            hasMore_ = false;
            if (in_ == null) {
                return;
            }
            try {
                value_ = in_.readUTF();
                id_ = in_.readUTF();
                int size = in_.readInt();
                properties_.clear();
                for (int i = 0; i < size; i++) {
                    properties_.put(in_.readUTF(), in_.readUTF());
                }
                hasMore_ = true;
            } catch (EOFException e) {
            } catch (Exception e) {
                Throwables.printStackTrace(e);
            }
        }
    }

    void write(DataOutputStream out, EntryIndexQueue queue)
        throws IOException {
        out.writeUTF(queue.value());
        out.writeUTF(queue.id());
        out.writeInt(queue.properties().size());
        for (String key: queue.properties().keySet()) {
            out.writeUTF(key);
            out.writeUTF(queue.properties().get(key));
        }
        // Writing a record advances its queue, which keeps each merge loop moving.
        queue.next();
    }

    void merge(File file1, File file2, File file3, int index) {
        File tmp = new File(todir_, "tmp." + String.valueOf(index));
        EntryIndexQueue queue1 = new EntryIndexQueue(file1);
        EntryIndexQueue queue2 = new EntryIndexQueue(file2);
        EntryIndexQueue queue3 = new EntryIndexQueue(file3);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(
                new BufferedOutputStream(
                    new GZIPOutputStream(
                        new FileOutputStream(tmp))));
            // Each step writes the first of the three current heads in index order, so the output
            // stays sorted.
            while (queue1.hasMore() || queue2.hasMore() || queue3.hasMore()) {
                write(out, queue1.or(queue2).or(queue3));
            }
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        }
        Streams.close(out);
        // The inputs are closed and deleted before the rename, because the target name can be one
        // of them, such as wk.0.
        queue1.close();
        queue2.close();
        queue3.close();
        if (tmp.exists()) {
            tmp.renameTo(new File(todir_, "wk." + String.valueOf(index)));
        }
    }

    void merge(File file1, File file2, int index) {
        File tmp = new File(todir_, "tmp." + String.valueOf(index));
        EntryIndexQueue queue1 = new EntryIndexQueue(file1);
        EntryIndexQueue queue2 = new EntryIndexQueue(file2);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(
                new BufferedOutputStream(
                    new GZIPOutputStream(
                        new FileOutputStream(tmp))));
            while (queue1.hasMore() || queue2.hasMore()) {
                write(out, queue1.or(queue2));
            }
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        }
        Streams.close(out);
        queue1.close();
        queue2.close();
        if (tmp.exists()) {
            tmp.renameTo(new File(todir_, "wk." + String.valueOf(index)));
        }
    }

    /**
     * Chunks hold 1024 records each: 2500 records give files "0", "1" and "2" with 1024, 1024 and
     * 452 records. The index value is dropped and only the id and properties are kept.
     */
    public void split() {
        File indexFile = new File(todir_, "wk." + String.valueOf(0));
        if (!indexFile.exists()) {
            return;
        }
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            in = new DataInputStream(
                new BufferedInputStream(
                    new GZIPInputStream(
                        new FileInputStream(indexFile))));
            int index = 0;
            int i = 0;
            // Reads until the end of the merged file ends the loop with an exception
            while (true) {
                in.readUTF();
                String id = in.readUTF();
                int size = in.readInt();
                if (i % 1024 == 0) {
                    if (out != null) {
                        Streams.close(out);
                    }
                    out = new DataOutputStream(
                        new BufferedOutputStream(
                            new GZIPOutputStream(
                                new FileOutputStream(
                                    new File(todir_, String.valueOf(index))))));
                    index++;
                }
                out.writeUTF(id);
                out.writeInt(size);
                for (int j = 0; j < size; j++) {
                    out.writeUTF(in.readUTF());
                    out.writeUTF(in.readUTF());
                }
                i++;
            }
        } catch (Exception e) {
        }
        Streams.close(in);
        Streams.close(out);
        try {
            indexFile.delete();
            // The marker is created even if the split stopped early on an error.
            new File(todir_, ".done").createNewFile();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same record layout as a run file, built from separate parts.
     */
    void write(DataOutputStream out, String indexValue, String id, Map<String, String> properties)
        throws IOException {
        out.writeUTF(indexValue);
        out.writeUTF(id);
        out.writeInt(properties.size());
        for (String key: properties.keySet()) {
            out.writeUTF(key);
            out.writeUTF(properties.get(key));
        }
    }

    void write(DataOutputStream out, String indexValue, LegacyEntry entry)
        throws IOException {
        out.writeUTF(indexValue);
        out.writeUTF(entry.id);
        out.writeInt(entry.properties.size());
        for (String key: entry.properties.keySet()) {
            out.writeUTF(key);
            out.writeUTF(entry.getProperty(key));
        }
    }

    /**
     * Each id is written after a 1 byte, the format that transferBaseValue() reads.
     */
    void transferIndices(DataOutputStream out, Set<String> indices)
        throws Exception {
        for (String id: indices) {
            out.writeByte(1);
            out.writeUTF(id);
        }
    }

    void transferBaseValue(DataOutputStream out, DataInputStream in)
        throws Exception {
        while (true) {
            // Any byte other than 1 ends the copy; that byte is consumed and not written to the
            // output.
            if (in.readByte() != 1) {
                break;
            }
            out.writeByte(1);
            out.writeUTF(in.readUTF());
        }
    }
}
