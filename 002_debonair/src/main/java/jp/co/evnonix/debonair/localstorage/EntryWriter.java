/*
 * Merges a sorted series of gzip-compressed main entry blocks with individual inbox entry files
 * into one new entry under dest_, and builds a forward and a reverse index for each index key as
 * it goes. write() gathers inbox files from the numbered subdirectories of inboxPath_, opens main
 * block 0 and walks both sources in step, handing each chosen entry to an EntryBuilder. The work
 * usually runs on its own thread through run(), which records any failure. While merging it polls
 * the entity for a newer draft and cancels if one exists. A cancelled write removes dest_; a
 * finished one closes the builder, and done() and cancelled() report the outcome to the caller.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

public class EntryWriter implements Runnable {
    /**
     * Set by run() and cancel(), and read by the caller through done() and cancelled().
     */
    boolean done_;
    boolean cancelled_;
    File mainEntry_;
    File inboxPath_;
    File dest_;
    Exception exception_;
    String indexType_;
    Collection<String> indexKeys_;
    Collection<String> indexProperties_;
    long timestamp_;
    ResourceEntity entity_;
    /**
     * Number of the main block file being read under mainEntry_; it starts at 0 and readEntry()
     * advances it when a block runs out.
     */
    int index_;
    DataInputStream mainEntryStream_;
    /**
     * Time of the last newer-draft check in milliseconds; it starts at 0, so the first check is
     * never throttled.
     */
    long checked_;

    public EntryWriter(File mainEntry,
                       File inboxPath,
                       File dest,
                       String indexType,
                       Collection<String> indexKeys,
                       Collection<String> indexProperties,
                       long timestamp,
                       ResourceEntity entity) {
        mainEntry_ = mainEntry;
        inboxPath_ = inboxPath;
        dest_ = dest;
        indexType_ = indexType;
        indexKeys_ = indexKeys;
        indexProperties_ = indexProperties;
        timestamp_ = timestamp;
        entity_ = entity;
    }

    @Override
    public void run() {
        // Both flags are reset so that a runner can be started again after a cancel.
        done_ = false;
        cancelled_ = false;
        try {
            write();
        } catch (Exception e) {
            Throwables.printStackTrace(e);
            cancelled_ = true;
            exception_ = e;
        }
        done_ = true;
    }

    void checkNewerDraft() {
        checkNewerDraft(false);
    }

    void checkNewerDraft(boolean force) {
        // Limits the checks to one per second: with checked_ = 5000 and the time now 5400, the
        // difference of 400 is under 1000, so the check is skipped.
        if (!force && System.currentTimeMillis() - checked_ < 1000) {
            return;
        }
        if (entity_.existsNewerDraft(timestamp_, dest_)) {
            cancel();
        }
        checked_ = System.currentTimeMillis();
    }

    public void write() throws Exception {
        EntryBuilder builder = new EntryBuilder(dest_);
        builder.site_ = entity_.getSite();
        if (indexKeys_ != null) {
            for (String key: indexKeys_) {
                // Each key gets two builders, one ascending and one reversed, both built from the
                // same entries.
                builder.addIndexBuilder(new IndexBuilder(dest_, indexType_, key, indexProperties_, false));
                builder.addIndexBuilder(new IndexBuilder(dest_, indexType_, key, indexProperties_, true));
            }
        }
        // Because the TreeSet is ordered by the inbox comparator, two files that the comparator
        // rates as equal keep only the first.
        Set<File> inboxEntries = new TreeSet<File>(NodeNames.INBOX_ENTRY_COMPARATOR);
        Set<String> added = new HashSet<String>();
        // Scans subdirectories "0" to "9" in order, so when an id is found in more than one of
        // them, the lowest-numbered one wins; ids whose delete marker exists are left out.
        for (int i = 0; i < 10; i++) {
            File[] files = new File(inboxPath_, String.valueOf(i)).listFiles();
            if (files != null) {
                Arrays.sort(files, NodeNames.INBOX_ENTRY_COMPARATOR);
                for (File file: files) {
                    String entryId = NodeNames.getEntryId(file);
                    if (!added.contains(entryId) && !entity_.getSite().getDeletePath(entryId).exists()) {
                        added.add(entryId);
                        inboxEntries.add(file);
                    }
                }
            }
        }
        if (mainEntry_ != null) {
            try {
                // Opens block 0. If this fails, the error is only printed, mainEntryStream_ stays
                // null and only inbox entries are written.
                mainEntryStream_ = new DataInputStream(
                    new BufferedInputStream(
                        new GZIPInputStream(
                            new FileInputStream(
                                new File(mainEntry_, String.valueOf(index_))))));
                NodeNames.getTimestamp(mainEntry_);
            } catch (Exception e) {
                Throwables.printStackTrace(e);
            }
        }
        try {
            String inboxEntryId = null;
            String lastInboxEntryId = "";
            LegacyEntry entry = new LegacyEntry();
            boolean eof = false;
            // Primes entry with the first main record; an empty first block sets eof at once.
            if (mainEntryStream_ != null && !readEntry(entry)) {
                eof = true;
            }
            for (File inboxEntry: inboxEntries) {
                checkNewerDraft();
                if (cancelled_) {
                    break;
                }
                inboxEntryId = NodeNames.getEntryId(inboxEntry);
                // Skips files removed since they were listed, and repeats of the id just handled.
                if (inboxEntry.exists() && !inboxEntryId.equals(lastInboxEntryId)) {
                    if (mainEntryStream_ != null && !eof) {
                        int comparison = 0;
                        // Emits main entries until the inbox id is reached. With main ids "a" and
                        // "c" and inbox id "b": "a" vs "b" is negative, so a is added and c is
                        // read; "c" vs "b" is positive, so the inbox b is added and the loop ends,
                        // with c held back. On equal ids the inbox file replaces the main entry
                        // and main moves on.
                        do {
                            checkNewerDraft();
                            if (cancelled_) {
                                break;
                            }
                            // Main ran out inside this loop, so the inbox entry is simply
                            // appended.
                            if (eof && !cancelled_) {
                                builder.add(inboxEntry);
                                break;
                            }
                            comparison = entry.id.compareTo(inboxEntryId);
                            if (comparison >= 0 && !cancelled_) {
                                builder.add(inboxEntry);
                                if (comparison == 0) {
                                    eof = !readEntry(entry);
                                }
                            } else {
                                if (!cancelled_) {
                                    builder.add(entry);
                                }
                                eof = !readEntry(entry);
                            }
                        } while (comparison < 0);
                    } else {
                        if (!cancelled_) {
                            builder.add(inboxEntry);
                        }
                    }
                    lastInboxEntryId = inboxEntryId;
                }
            }
            // Writes out whatever main entries remain after the last inbox file.
            while (mainEntryStream_ != null && !eof && !cancelled_) {
                checkNewerDraft();
                if (cancelled_) {
                    break;
                }
                builder.add(entry);
                if (!readEntry(entry)) {
                    break;
                }
            }
        } catch (Exception e) {
            Throwables.printStackTrace(e);
            cancel();
        }
        Streams.close(mainEntryStream_);
        // A forced check that ignores the one-second limit, so a draft that appears near the end
        // still discards the output.
        checkNewerDraft(true);
        if (cancelled_) {
            Files.remove(dest_);
        } else {
            builder.close();
        }
    }

    /**
     * Reads the next main entry. When a block is exhausted it closes it and opens the next
     * numbered file; it returns false when that file does not exist or when the new block holds no
     * record.
     */
    public boolean readEntry(LegacyEntry entry) throws Exception {
        if (mainEntryStream_ == null) {
            return false;
        }
        if (readEntry(mainEntryStream_, entry)) {
            return true;
        }
        Streams.close(mainEntryStream_);
        index_++;
        File file = new File(mainEntry_, String.valueOf(index_));
        if (!file.exists()) {
            return false;
        }
        mainEntryStream_ = new DataInputStream(
            new BufferedInputStream(
                new GZIPInputStream(
                    new FileInputStream(file))));
        return readEntry(mainEntryStream_, entry);
    }

    /**
     * Reads only the first entry of a single gzip file and always closes the file.
     */
    public static boolean readEntry(File file, LegacyEntry entry) throws Exception {
        InputStream in = null;
        try {
            in = new BufferedInputStream(
                new GZIPInputStream(
                    new FileInputStream(file)));
            return readEntry(in, entry);
        } catch (IOException e) {
            throw e;
        } finally {
            Streams.close(in);
        }
    }

    public static boolean readEntry(InputStream in, LegacyEntry entry) throws Exception {
        return LegacyEntryStream.read(new DataInputStream(in), entry);
    }

    public static void writeEntry(OutputStream out, LegacyEntry entry) throws Exception {
        LegacyEntryStream.write(new DataOutputStream(out), entry);
    }

    /**
     * Marks the work done as well, so a caller waiting on done() stops waiting.
     */
    public void cancel() {
        done_ = true;
        cancelled_ = true;
    }

    public boolean done() {
        return done_;
    }

    public boolean cancelled() {
        return cancelled_;
    }
}
