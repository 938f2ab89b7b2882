package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.co.evnonix.debonair.LegacyContentHandler;
import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.debonair.LegacyFeedStream;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.util.ThreadPool;

/**
 * The Resource
 */
public class Resource {
    /**  thread pool */
    static ThreadPool threadPool_;

    /**  name */
    String name_;

    /**  entity */
    ResourceEntity entity_;

    /**  cache */
    ResourceCache cache_;

    /**  site */
    ResourceSite site_;

    /**  last cleanup time */
    long lastCleanupTime_;

    /**  latest entry updated */
    long latestEntryUpdated_;

    /**  log file */
    File logFile_;

    /**  date formatter */
    SimpleDateFormat dateFormatter_;

    /**  LOG_WRITE_LOCK */
    static final Object LOG_WRITE_LOCK = new Object();

    /**
     * Process for log
     *
     * @param funcName the function name
     * @param step the function position
     */
    void log(String funcName, int step) {
        // Logs with an empty message, so the line ends with " >> ".
        log(funcName, step, "");
    }

    /**
     * Process for log
     *
     * @param funcName the function name
     * @param step the function position
     * @param msg the message
     */
    void log(String funcName, int step, String msg) {
        // Logging is off unless the constructor saw the logEnable system property; then it does
        // nothing.
        if (logFile_ == null) return;

        PrintWriter writer = null;
        try {
            // Each call opens the file in append mode and closes it in the finally block, so
            // nothing stays open between calls.
            writer = new PrintWriter(new FileWriter(logFile_, true));

            // The lock is static, so println calls from every Resource instance take turns.
            synchronized (LOG_WRITE_LOCK) {
                writer.println(dateFormatter_.format(new Date()) + " >> "
                        + name_ + " >> " + funcName + " >> " + step + " >> "
                        + msg);
            }
        } catch (Exception e) {
            // A logging failure is printed and swallowed so it never reaches the calling storage
            // operation.
            Throwables.printStackTrace(e);
        } finally {
            Streams.close(writer);
        }
    }

    /**
     * @return the threadPool_
     */
    public static ThreadPool getThreadPool() {
        // Created lazily on first use. The size comes from "debonair.localstorage.threadpool",
        // default 50. A non-numeric value throws NumberFormatException here.
        if (threadPool_ == null) {
            ApplicationProperties app = ApplicationProperties.getInstance();
            threadPool_ = ThreadPool.getInstance("debonair.localstorage"
                    , Integer.parseInt(app.getProperty("debonair.localstorage.threadpool", "50")));
        }
        return threadPool_;
    }

    /**
     * Constructor
     *
     * @param name the name
     * @param dataPath the data path
     */
    public Resource(final String name, File dataPath) {
        name_ = name;
        // Each resource lives in its own directory, dataPath/name. The entity and the cache share
        // this one site.
        site_ = new ResourceSite(new File(dataPath, name_));
        entity_ = new ResourceEntity(site_);
        cache_ = new ResourceCache(site_);

        // Only the exact string "true" enables logging.
        if (System.getProperty(getClass().getName() + ".logEnable"
                , "false").equals("true")) {

            // The log sits beside dataPath, so all resources under the same data path write to one
            // storage.log.
            logFile_ = new File(dataPath.getParent(), "storage.log");
            dateFormatter_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }
    }

    /** last entry updated */
    long lastEntryUpdated_;

    /**
     * get feed stream data
     *
     * @param filter the condition for entry
     * @param indexProperties filter property 1, filter property 2 ...
     * @return FeedStream the feed data stream
     */
    public LegacyFeedStream getFeedStream(final LegacyFeedFilter filter,
            final Collection<String> indexProperties) {
        log("getFeedStream(filter, indexProperties)", 0);

        //check the mem cache of latest feed
        cleanup();

        final String indexType;
        final Set<String> indexKeys;
        boolean noData = true;

        // Index type and keys are passed on only when the sort property is longer than 9
        // characters; otherwise both are null.
        if ((filter == null) || (filter.sortProperty.length() <= 9)) {
            indexType = null;
            indexKeys = null;
        } else {
            indexType = filter.sortPropertyType;
            indexKeys = new HashSet<String>();
            indexKeys.add(filter.sortProperty);
        }

        // The entry directory is treated as empty unless the filter allows the cache and the
        // directory lists at least one file.
        if ((filter != null) && filter.useCache) {
            File f[] = site_.getEntryPath().listFiles();
            if ((f != null) && (f.length > 0)) {
                noData = false;
            }
        }

        final long now = System.currentTimeMillis();
        // With no data the index is rebuilt on the calling thread before the stream is built.
        // Otherwise the rebuild runs on the pool.
        if (noData) {
            // Set before the rebuild as well as after it, so a rebuild in progress already counts
            // as recent.
            lastEntryUpdated_ = now;

            entity_.updateEntry(site_.latestProcTimestamp(), indexType
                    , indexKeys, indexProperties, filter);

            lastEntryUpdated_ = System.currentTimeMillis();

            cleanup();
        } else {
            getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // Skips the rebuild if another one was recorded within 3000 ms of this call.
                    // Example: a rebuild marked at 10000 and now=12000 gives 2000, so this one is
                    // skipped.
                    if (now - lastEntryUpdated_ > 3000) {
                        lastEntryUpdated_ = now;

                        entity_.updateEntry(site_.latestProcTimestamp()
                                , indexType, indexKeys, indexProperties
                                , filter);

                        lastEntryUpdated_ = System.currentTimeMillis();

                        cleanup();
                    }
                }
            }, 3000L);
        }

        log("getFeedStream(filter, indexProperties)", 1);
        // A filter without a sort property gets the default stream. Any sort property, even one
        // too short to set index keys, gets the sorted stream.
        return (((filter == null) || (filter.sortProperty.length() <= 0)) ?
                new DefaultLocalFeedStream(this, filter, site_)
                : new SortLocalFeedStream(this, filter, indexProperties));
    }

    /**
     * read entry by id
     *
     * @param id the id
     * @return LegacyEntry the legacy entry
     */
    public LegacyEntry readEntry(String id) {
        log("readEntry(id)", 0, id);

        // The one-argument form always checks the inbox and hides expired entries.
        LegacyEntry e = readEntry(id, true);

        log("readEntry(id)", 1, id);
        return e;
    }

    /**
     * read entry by id
     *
     * @param id id
     * @param checkInbox the check inbox
     * @return LegacyEntry the legacy entry
     */
    public LegacyEntry readEntry(String id, boolean checkInbox) {
        log("readEntry(id, checkInbox)", 0, id + ";" + checkInbox);

        LegacyEntry e = readEntry(id, checkInbox, true);

        log("readEntry(id, checkInbox)", 1, id + ";" + checkInbox);
        return e;
    }

    /**
     * read entry by id
     *
     * @param id the id
     * @param checkInbox the check inbox
     * @param skipExpired the skip expired
     * @return LegacyEntry the legacy entry
     */
    public LegacyEntry readEntry(String id, boolean checkInbox, boolean skipExpired) {
        log("readEntry(id, checkInbox, skipExpired)"
                , 0, id + ";" + checkInbox + ";" + skipExpired);

        //check the mem cache of latest feed
        cleanup();

        //check the delete flag
        if (site_.getResourcePath(".delete").exists()) return null;
        // A resource-wide ".delete" marker hides every entry. A per-id delete file hides just that
        // id.
        if (site_.getDeletePath(id).exists()) return null;

        // The cache is tried first. An entity hit is written back; writeCache ignores null, so
        // misses are not cached.
        LegacyEntry e = cache_.readEntry(id);
        if (e == null) {
            e = entity_.readEntry(id, checkInbox);

            cache_.writeCache(e);
        }

        if (e == null) {
            log("readEntry(id, checkInbox, skipExpired)"
                    , 1, id + ";" + checkInbox + ";" + skipExpired);

            return null;
        }

        log("readEntry(id, checkInbox, skipExpired)"
                , 2, id + ";" + checkInbox + ";" + skipExpired);

        // Expired entries are still cached; they are hidden only here, and only when skipExpired
        // is set.
        LegacyEntry ret = ((skipExpired && LegacyEntryStream.isExpired(e)) ? null : e);

        log("readEntry(id, checkInbox, skipExpired)"
                , 3, id + ";" + checkInbox + ";" + skipExpired);
        return ret;
    }

    /**
     * read content by id
     *
     * @param id the id
     * @param contentHandler the content handler
     * @return True/False
     */
    public boolean readContent(String id, LegacyContentHandler contentHandler) {
        log("readContent(id, contentHandler)", 0, id);

        //check the mem cache of latest feed
        cleanup();

        boolean ret = entity_.readContent(id, contentHandler);

        log("readContent(id, contentHandler)", 1, id);
        return ret;
    }

    /**
     * write entry
     *
     * @param entry the legacy entry
     */
    public void writeEntry(LegacyEntry entry) {
        log("writeEntry(entry)", 0, (entry != null ? entry.id : "null"));

        writeEntry(entry, null, null, null, null);
        log("writeEntry(entry)", 1, (entry != null ? entry.id : "null"));
    }

    /**
     * Process for write entry
     *
     * @param entry the legacy entry
     * @param indexType the index type
     * @param indexKeys the index keys
     * @param indexProperties the filter properties
     * @param filter the filter condition
     */
    public void writeEntry(LegacyEntry entry, String indexType, final Collection<String> indexKeys
            , final Collection<String> indexProperties, final LegacyFeedFilter filter) {
        log("writeEntry(entry, indexKeys, indexProperties, filter)"
                , 0, (entry != null ? entry.id : "null"));

        // Works on a copy, so touch and the metadata added below do not change the caller's entry.
        final LegacyEntry anEntry = new LegacyEntry(entry);

        //check the mem cache of latest feed
        cleanup();

        // Must run before line 347, which reads the "updated" value that touch sets.
        touch(anEntry);

        long contentGzipLength = entity_.getContentGzipLength(anEntry.id);
        // The gzip length is recorded only when positive, so entries without stored content carry
        // no such metadata.
        if (contentGzipLength > 0) {
            anEntry.setMetadata("content.gzip.length"
                    , String.valueOf(contentGzipLength));
        }

        cache_.writeCache(anEntry);

        // delete
        try {
            // Removes the delete marker so readEntry stops hiding this id. A failure is ignored.
            site_.getDeletePath(entry.id).delete();
        } catch (Throwable t) {
            // nop
        }

        final long timestamp = anEntry.metadata.getAsLong("updated");

        // The entry goes to the inbox before the index update is scheduled, so the update can see
        // it.
        entity_.postToInbox(anEntry, timestamp);

        // needs update
        updateEntry(anEntry, indexType, indexKeys, indexProperties, filter
                , timestamp);
    }

    /**
     * update entry
     *
     * @param theEntry the Legacy entry
     * @param anIndexType the index type
     * @param anIndexKeys the index keys
     * @param anIndexProperties the filter properties
     * @param aFilter the filter condition
     * @param timestamp the timestamp
     */
    private void updateEntry(LegacyEntry theEntry, String anIndexType
            , final Collection<String> anIndexKeys
            , final Collection<String> anIndexProperties
            , final LegacyFeedFilter aFilter, final long timestamp) {
        // Null when called from deleteEntry; the log lines then show "null".

        final long now = System.currentTimeMillis();

        // If no rebuild was recorded in the last 600000 ms (10 minutes), one is queued
        // unconditionally. Otherwise the queued task rebuilds only under the checks below.
        if (now - lastEntryUpdated_ > 600000L) {
            getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    log("writeEntry(entry, indexKeys, indexProperties, filter)"
                            , 1, (theEntry != null ? theEntry.id : "null"));

                    lastEntryUpdated_ = now;

                    entity_.updateEntry(timestamp, anIndexType, anIndexKeys
                            , anIndexProperties, aFilter);

                    lastEntryUpdated_ = System.currentTimeMillis();

                    cleanup();

                    log("writeEntry(entry, indexKeys, indexProperties, filter)"
                            , 2, (theEntry != null ? theEntry.id : "null"));
                }
            });
        } else {
            getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    log("writeEntry(entry, indexKeys, indexProperties, filter)"
                            , 3, (theEntry != null ? theEntry.id : "null"));

                    // update only when no newer proc exists
                    if (site_.latestProcTimestamp() <= timestamp) {
                        // Pending drafts defer the rebuild.
                        String list[] = site_.getDraftPath().list();
                        if ((list != null) && (list.length > 0)) {
                            return;
                        }

                        lastEntryUpdated_ = System.currentTimeMillis();

                        entity_.updateEntry(timestamp, anIndexType, anIndexKeys
                                , anIndexProperties, aFilter);

                        lastEntryUpdated_ = System.currentTimeMillis();

                        cleanup();
                    }

                    log("writeEntry(entry, indexKeys, indexProperties, filter)"
                            , 4, (theEntry != null ? theEntry.id : "null"));
                }
            }, 3000L);
        }

        log("writeEntry(entry, indexKeys, indexProperties, filter)"
                , 5, (theEntry != null ? theEntry.id : "null"));
    }

    /**
     * delete entry
     *
     * @param id the id
     * @param indexType the index type
     * @param indexKeys the index keys
     * @param indexProperties the filter properties
     * @param filter the entry filter
     */
    public void deleteEntry(String id, String indexType, Collection<String> indexKeys
            , Collection<String> indexProperties, LegacyFeedFilter filter) {
        log("deleteEntry(id, indexKeys, indexProperties, filter)", 0, id);

        // check the mem cache of latest feed
        cleanup();

        // This entry is never stored. It only gives the deletion an "updated" timestamp through
        // touch.
        LegacyEntry entry = new LegacyEntry(id);
        entry.metadata.put("delete", Boolean.valueOf(true));
        touch(entry);

        // Removed from the cache before the entity is deleted, so a cached copy cannot outlive the
        // stored one.
        cache_.remove(id);

        entity_.deleteEntry(id);

        long timestamp = entry.metadata.getAsLong("updated");
        // The proc timestamp is forced to the deletion time, so cache checks treat entries as
        // changed.
        site_.updateProcForce(timestamp);

        // needs update
        updateEntry(null, indexType, indexKeys, indexProperties, filter
                , timestamp);

        log("deleteEntry(id, indexKeys, indexProperties, filter)", 1, id);
    }

    /**
     * write content
     *
     * @param id the id
     * @param contentStream the content stream
     * @param contentLength the content length
     * @return the written length
     */
    public long writeContent(String id, InputStream contentStream,
            long contentLength) {
        log("writeContent(id, contentStream, contentLength)"
                , 0, id + ";" + contentLength);

        //check the mem cache of latest feed
        cleanup();

        long ret = entity_.writeContent(id, contentStream, contentLength);
        log("writeContent(id, contentStream, contentLength)"
                , 1, id + ";" + contentLength);
        return ret;
    }

    /**
     * get content gzip length
     * @param id the id
     * @return the gzip length
     */
    public long getContentGzipLength(String id) {
        log("getContentGzipLength(id)", 0, id);

        //check the mem cache of latest feed
        cleanup();

        long ret = entity_.getContentGzipLength(id);

        log("getContentGzipLength(id)", 1, id);
        return ret;
    }

    /**
     * delete content
     *
     * @param id the id
     */
    public void deleteContent(String id) {
        log("deleteContent(id)", 0, id);

        //check the mem cache of latest feed
        cleanup();

        entity_.deleteContent(id);

        log("deleteContent(id)", 1, id);
    }

    /**
     * move content
     *
     * @param id the id
     * @param dest the destination
     */
    public void moveContent(String id, Resource dest) {
        log("moveContent(id, dest)", 0, id);

        //check the mem cache of latest feed
        cleanup();

        entity_.moveContent(id, dest.getEntity().getSite().getContentPath(id));

        log("moveContent(id, dest)", 1, id);
    }

    /**
     * cleanup
     */
    public void cleanup() {
        log("cleanup()", 0);

        long now = System.currentTimeMillis();
        // Throttles cleanup to once per 10000 ms. The first call always runs, because
        // lastCleanupTime_ starts at 0.
        if ((lastCleanupTime_ > 0) && (now - lastCleanupTime_ < 10000)) {
            log("cleanup()", 1);
            return;
        }

        lastCleanupTime_ = System.currentTimeMillis();

        // The actual cleanup runs on the pool, so callers never wait for it.
        getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                log("cleanup()", 2);

                entity_.cleanup();
                cache_.cleanup();

                log("cleanup()", 3);
            }
        });

        log("cleanup()", 4);
    }

    /**
     * cache clear
     */
    public void clearCache() {
        log("clearCache()", 0);

        cache_.clear();

        log("clearCache()", 1);
    }

    /**
     * fill cache by block
     *
     * @param blockId the block id
     */
    public void fillCacheByBlock(int blockId) {
        log("fillCacheByBlock(blockId)", 0, String.valueOf(blockId));

        DataInputStream in = null;

        try {
            in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(site_
                    .getEntryPath(String.valueOf(blockId)))));

            LegacyEntry e = null;
            // Reads until the stream returns null. Any exception ends the loop quietly, and
            // entries already read stay cached.
            while ((e = LegacyEntryStream.read(in)) != null) {
                cache_.writeCache(e);
            }
        } catch (Exception e2) {
            // nop
        }

        Streams.close(in);

        log("fillCacheByBlock(blockId)", 1, String.valueOf(blockId));
    }

    /**
     * last modified
     * @return the last modified time
     */
    public long lastModified() {
        log("lastModified()", 0);

        long ret = site_.lastModified();

        log("lastModified()", 1);
        return ret;
    }

    /**
     * Get data of Entity
     * @return Entity
     */
    public ResourceEntity getEntity() {
        log("getEntity()", 0);

        return entity_;
    }

    /**
     * Get data of cache
     * @return Cache
     */
    public ResourceCache getCache() {
        log("getCache()", 0);

        return cache_;
    }

    /**
     * Get data of site
     * @return Site
     */
    public ResourceSite getSite() {
        log("getSite()", 0);

        return site_;
    }

    /**
     * expired entries
     */
    public Set<String> expiredEntries() {
        log("expiredEntries()", 0);

        return entity_.expiredEntries();
    }

    /**
     * clear for expired entries
     */
    public void clearExpired() {
        log("clearExpired()", 0);

        // Only the newest entry node's ".expired" marker is removed. Nothing happens when there is
        // no such node.
        File f = NodeNames.latestEntry(site_.getEntryPath());

        if ((f == null) || !f.exists()) {
            log("clearExpired()", 1);
            return;
        }

        try {
            new File(f, ".expired").delete();
        } catch (Exception e) {
            // nop
        }

        log("clearExpired()", 2);
    }

    /**
     * Process for touch
     *
     * @param e the legacy entry
     */
    protected void touch(LegacyEntry e) {
        log("touch(entry)", 0, (e != null ? e.id : "null"));

        try {
            // The 10 ms pause keeps timestamps from back-to-back touches on one thread apart. An
            // interrupt just ends the pause, and the interrupt status is not restored.
            Thread.sleep(10L);
        } catch (InterruptedException ex) {
            // nothing
        }
        String t = timestamp();
        // Token = 32-digit millis followed by 32-digit nanoTime, 64 characters. It orders touches
        // that share a millisecond.
        String token = t + nanoToken();

        // "published" is set only while empty, so rewrites keep the first publish time and token.
        if (e.getMetadata("published").equals("")) {
            e.setMetadata("published", t);
            e.setMetadata("metadata.published.nanoToken", token);
        }
        e.setMetadata("updated", t);
        e.setMetadata("updated.nanoToken", token);

        log("touch(entry)", 1, (e != null ? e.id : "null"));
    }

    /**
     * timestamp
     *
     * @return the string
     */
    String timestamp() {
        // Zero-padding to 32 digits makes string order match numeric order. Example: a 13-digit
        // millis value gets 19 leading zeros.
        return padZero(String.valueOf(System.currentTimeMillis()), 32);
    }

    /**
     * nano token
     *
     * @return the string
     */
    String nanoToken() {
        return padZero(String.valueOf(System.nanoTime()), 32);
    }

    /**
     * Process for pad zero
     *
     * @param src the source
     * @param length the length
     * @return the string
     */
    String padZero(String src, int length) {
        StringBuilder buf = new StringBuilder();

        // When src is already length characters or longer, no zeros are added and src is returned
        // unchanged.
        for (int i = 0, l = length - src.length(); i < l; i++) {
            buf.append('0');
        }

        buf.append(src);

        return new String(buf);
    }
}
