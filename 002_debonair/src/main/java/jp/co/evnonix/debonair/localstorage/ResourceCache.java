package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.util.ApplicationProperties;

/**
 * The Resource Cache
 */
public class ResourceCache {
    /** The CACHE_MAX */
    static final int CACHE_MAX = 512;

    /** The site */
    ResourceSite site_;

    /** The entries */
    Map<String, LegacyEntry> entries_ = new LinkedHashMap<String, LegacyEntry>() {
        // Insertion-ordered map. After each put the oldest inserted id is dropped once size
        // exceeds CACHE_MAX, so the 513th distinct id evicts the first. Re-putting an existing id
        // keeps its place.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,LegacyEntry> eldest) {

            return size() > CACHE_MAX;
        }
    };

    /** The last modified */
    long lastModified_;

    /** The enable */
    boolean enable_;

    /** The last proc updated */
    long lastProcUpdated_;

    /**
     * The constructor
     *
     * @param site the site
     */
    public ResourceCache(ResourceSite site) {
        super();

        site_ = site;

        ApplicationProperties app = ApplicationProperties.getInstance();
        // The cache is on unless "cache.enable" is set to anything other than "true". When off,
        // writeCache stores nothing.
        enable_ = app.getProperty("cache.enable", "true").equals("true");
    }

    /**
     * Get data of site
     *
     * @return Site
     */
    public ResourceSite getSite() {
        return site_;
    }

    /**
     * read entry
     *
     * @param id the resource entity id
     * @return Entry
     */
    public synchronized LegacyEntry readEntry(String id) {
        // An id missing from the map counts as deletable, so this check also covers plain misses.
        if (isDeletable(id, NodeNames.latestEntry(site_.getProcPath()))) {
            return null;
        }

        LegacyEntry e = entries_.get(id);

        if (e == null) {
            return null;
        }

        // Entries live 5000 ms from their last writeCache. Stale ones are removed lazily here.
        // Callers get a copy, never the cached object.
        if (e.metadata.getAsLong("cache.expiration") >= System
                .currentTimeMillis()) {
            // only 5 sec margin
            return new LegacyEntry(e);
        } else {
            entries_.remove(id);
            return null;
        }
    }

    /**
     * write cache
     *
     * @param entry the resource entity
     */
    public synchronized void writeCache(LegacyEntry entry) {
        if (!enable_) {
            return;
        }

        if (entry == null) {
            return;
        }

        // Records the newest written "updated" time; cleanup skips its scan while this equals the
        // site's last modification.
        lastModified_ = entry.metadata.getAsLong("updated");

        // A copy is stored, so later changes to the caller's entry do not reach the cache.
        LegacyEntry e = new LegacyEntry(entry);
        e.metadata.put("cache.expiration", Long.valueOf(System
                .currentTimeMillis()
                + 5000L));

        entries_.put(entry.id, e);
    }

    /**
     * last modified
     *
     * @return the last modified time
     */
    public long lastModified() {
        return lastModified_;
    }

    /**
     * remove entry
     *
     * @param id the resource entity id
     */
    public synchronized void remove(String id) {
        entries_.remove(id);
    }

    /**
     * cleanup write cache
     */
    public synchronized void cleanup() {
        if (entries_.isEmpty()) {
            return;
        }

        // When nothing changed since the last write, there is nothing to invalidate.
        if (lastModified_ == site_.lastModified()) {
            return;
        }

        Set<String> deleteIds = new HashSet<String>();

        File proc = NodeNames.latestEntry(site_.getProcPath());

        synchronized (this) {
            // keySet returns a separate sorted copy, so collecting ids and then removing them does
            // not disturb the loop.
            for (String id : this.keySet()) {
                if (isDeletable(id, proc)) {
                    deleteIds.add(id);
                }
            }

            for (String id : deleteIds) {
                entries_.remove(id);
            }
            if (proc != null) {
                lastProcUpdated_ = Math.max(lastProcUpdated_, NodeNames.getTimestamp(proc));
            }
        }
   }

    /**
     * Process for delete check
     *
     * @param id the id
     * @param proc the proc
     * @return True/False
     */
    boolean isDeletable(String id, File proc) {
        if (expired(id)) {
            return true;
        }

        // The inbox comparison runs only when the latest proc timestamp is newer than the one
        // recorded last. The caller records it once every id has been checked.
        if (proc != null) {
            long procTimestamp = NodeNames.getTimestamp(proc);
            if (lastProcUpdated_ < procTimestamp) {
                LegacyEntry cachedEntry = entries_.get(id);
                long updated = cachedEntry.getUpdated().getTime();
                long procModified = site_.inboxModified(id);
                // A cached entry older than its inbox modification is stale and is dropped.
                if (updated < procModified) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * clear
     */
    public synchronized void clear() {
        entries_.clear();
    }

    /**
     * feed inbox
     */
    public void feedInbox() {
        // Loads the first entry of each inbox file into the cache. Missing or unreadable files are
        // skipped, and each stream is closed.
        for (File inEntry : site_.inboxEntries()) {
            if (!inEntry.exists()) {
                continue;
            }

            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(inEntry)));

                LegacyEntry e = LegacyEntryStream.read(in);

                writeCache(e);
            } catch (Exception e) {
                // nop
            } finally {
                Streams.close(in);
            }
        }
    }

    /**
     * Get data of the cache key set
     *
     * @return the string key set
     */
    public Set<String> keySet() {
        return keySet(false);
    }

    /**
     * Get data of the cache key set
     *
     * @param reverseOrder the reverse order
     * @return the string key set
     */
    public synchronized Set<String> keySet(boolean reverseOrder) {
        // A new sorted copy of the ids: natural order or reversed.
        Set<String> ret = reverseOrder ? new TreeSet<String>(Collections.reverseOrder())
                : new TreeSet<String>();

        ret.addAll(entries_.keySet());
        return ret;
    }

    /**
     * Key set by property
     *
     * @param propertyName the property name
     * @param propertyValue the property value
     * @return the string key set
     */
    public Set<String> keySetByProperty(String propertyName, String propertyValue) {
        Set<String> keys = new TreeSet<String>();
        synchronized (this) {
            for (String id : this.keySet()) {
                LegacyEntry cache = entries_.get(id);
                if (cache.getProperty(propertyName).equals(propertyValue)) {
                    keys.add(id);
                }
            }
        }
        return keys;
    }

    /**
     * Key set by range
     *
     * @param from the from
     * @param to the to
     * @return the string key set
     */
    public Set<String> keySetInRange(String from, String to) {
        Set<String> keys = new TreeSet<String>();
        synchronized (this) {
            for (String id : this.keySet()) {
                // Both bounds are exclusive, and null means unbounded on that side.
                if (((from == null) || (0 < id.compareTo(from)))
                        && ((to == null) || (id.compareTo(to) < 0))) {

                    keys.add(id);
                }
            }
        }
        return keys;
    }

    /**
     * Property set
     *
     * @param property the property
     * @return the string set
     */
    public Set<String> propertySet(String property) {
        return propertySet(property, false);
    }

    /**
     * Property set
     *
     * @param property the property
     * @param reverseOrder the reverse order
     * @return the string set
     */
    public Set<String> propertySet(String property, boolean reverseOrder) {
        Set<String> properties = reverseOrder ? new TreeSet<String>(Collections
                .reverseOrder()) : new TreeSet<String>();

        synchronized (this) {
            for (String id : this.keySet()) {
                LegacyEntry e = entries_.get(id);
                // Collects distinct values only, so entries sharing a value add it once.
                properties.add(e.getProperty(property));
            }
        }

        return properties;
    }

    /**
     * Property set in range
     *
     * @param from the from
     * @param to the to
     * @param property the property
     * @param reverseOrder the reverse order
     * @return the string set
     */
    public Set<String> propertySetInRange(String from, String to, String property,
            boolean reverseOrder) {
        Set<String> properties = reverseOrder ? new TreeSet<String>(Collections
                .reverseOrder()) : new TreeSet<String>();

        synchronized (this) {
            for (String id : this.keySet()) {
                LegacyEntry e = entries_.get(id);

                String theValue = e.getProperty(property);

                // Compares property values, not ids. Bounds are exclusive, and null means
                // unbounded.
                if (((from == null) || (0 < theValue.compareTo(from)))
                        && ((to == null) || (theValue.compareTo(to) < 0))) {

                    properties.add(theValue);
                }
            }
        }

        return properties;
    }

    /**
     * The contains
     *
     * @param id the resource entity id
     * @return True/False
     */
    public boolean contains(String id) {
        return entries_.containsKey(id);
    }

    /**
     * Process for expired
     *
     * @param id the resource entity id
     * @return True/False
     */
    boolean expired(String id) {
        // "Expired" here means absent from the map. The time limit is applied in readEntry.
        return !entries_.containsKey(id);
    }
}
