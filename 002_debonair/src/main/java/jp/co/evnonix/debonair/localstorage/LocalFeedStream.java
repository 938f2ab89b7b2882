/*
 * Abstract base for feeds read from a site's latest entry directory. It supplies a lazily computed
 * item count and a peek/pop interface over entriesBuf_, which subclasses fill through fillBuf().
 * Counts come from a ".size" file when no filter cases apply. Otherwise a per-filter cached file
 * is read, or the entry blocks are counted with EntryBlockLoader and the result is stored in that
 * cache.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.debonair.LegacyFeedStream;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;

public abstract class LocalFeedStream extends LegacyFeedStream {
    protected static final int QUEUE_BUF_SIZE = 500;

    /**
     * -1 means the count has not been computed yet.
     */
    protected int numberOfItems_ = -1;
    protected Queue<LegacyEntry> entriesBuf_ = new ConcurrentLinkedQueue<LegacyEntry>();
    protected Resource resource_;
    protected LegacyFeedFilter filter_;
    protected File entryPath_;

    public LocalFeedStream(Resource resource, LegacyFeedFilter filter) {
        resource_ = resource;
        filter_ = filter;
        entryPath_ = NodeNames.latestEntry(resource.getSite().getEntryPath());
    }

    /**
     * Returns -1 when the directory is missing or no count could be found. Unfiltered feeds read
     * ".size"; filtered ones use ".size-" plus the URL-encoded filter query, with the range left
     * out.
     */
    static public int getNumberOfSize(File entryPath, LegacyFeedFilter filter, ResourceEntity entity, ResourceSite site)
        throws IOException {
        if (entryPath == null || !entryPath.exists()) {
            return -1;
        }
        int ret = -1;
        if (filter == null || filter.hasNoMatchCases()) {
            File sizeFile = new File(entryPath, ".size");
            if (sizeFile.exists()) {
                ret = Integer.parseInt(Files.read(sizeFile).trim());
            }
        } else {
            String name = "";
            try {
                // "UTF-8" is always supported, so the name is never left empty by this catch.
                name = URLEncoder.encode(filter.toQueryStringWithoutRange(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            File cache = new File(entryPath, ".size-" + name);
            if (cache.exists()) {
                Threads.sleep(10);
                ret = Integer.parseInt(Files.read(cache).trim());
            } else {
                EntryBlockLoader loader = new EntryBlockLoader(null, filter);
                loader.site_ = site;
                loader.entity_ = entity;
                // Counts every block whose name does not start with a dot, which leaves out
                // ".size" files and the temp file written below.
                File[] blocks = entryPath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !name.startsWith(".");
                    }
                });
                if (blocks != null) {
                    for(File block: blocks){
                        loader.setBlock(block);
                        loader.run();
                    }
                    ret = loader.loadedSize();
                    // The count is written to a unique temp file and then renamed, so readers
                    // never see a half-written cache. If the rename fails, the temp file is
                    // removed and the count is still returned.
                    File tmp = new File(entryPath, ".tmp." + NodeNames.uniqueToken());
                    Files.write(tmp, String.valueOf(ret));
                    if(!tmp.renameTo(cache)){
                       tmp.delete();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public int numberOfItems() {
        // Computed once. A failure or a -1 result is stored as 0, so it is not tried again for
        // this stream.
        if (numberOfItems_ < 0) {
            if (entryPath_ != null && entryPath_.exists()) {
                try {
                    numberOfItems_ = getNumberOfSize(
                        entryPath_, filter_, resource_.getEntity(), resource_.getSite());
                } catch (Exception e) {
                    Throwables.printStackTrace(e);
                }
            }
        }
        if (numberOfItems_ < 0) {
            numberOfItems_ = 0;
        }
        return numberOfItems_;
    }

    @Override
    public LegacyEntry peek() {
        // Lets the subclass top up the buffer, then returns the head without removing it, or null
        // when the buffer is empty.
        fillBuf();
        return entriesBuf_.isEmpty() ? null : entriesBuf_.peek();
    }

    @Override
    public void popFront() {
        // Removes the head without refilling; on an empty buffer it does nothing.
        entriesBuf_.poll();
    }

    abstract protected void fillBuf();
}
