/*
 * Keeps entries and their content for named resources on the local file system under storagePath_,
 * with live data under "data" and archived copies under "archive/<archiveId>". Each public
 * operation first resolves a Resource through a cache keyed by resource name, or by name plus
 * archive id. getResource picks the archived Resource when the active record's "archive" metadata
 * is non-empty. Archiving writes the full entry into the archive, leaves a property-less stub
 * marked "moved" in the active store, and then moves the content. Construction writes a
 * gzip-compressed manifest holding STORAGE_VERSION once per storage path.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.evnonix.debonair.LegacyContentHandler;
import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.debonair.LegacyFeedStream;
import jp.co.evnonix.debonair.LegacyStorageNode;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

/**
 * ローカルファイルストレージをバックエンドに持つストレージノードです。
 */
public class LocalStorageNode extends LegacyStorageNode
{
    /**
     * Stored as a single int inside the gzip-compressed ".manifest" file by setupManifest.
     */
    public static final int STORAGE_VERSION = 2;

    /**バックエンドのストレージパス名物理パス名が設定されます*/
    String storagePath_;

    /**バックエンドのストレージリソースのキャッシュ*/
    Map<String, Resource> resources_ = Collections.synchronizedMap(new HashMap<String, Resource>());

    public LocalStorageNode(String name, String storagePath)
    {
        super(name);
        storagePath_ = storagePath;

        // Must run after storagePath_ is assigned, because the manifest path and the directories
        // created for it derive from that field.
        setupManifest();
    }

    /**
     * ストレージバージョンを確認します。
     */
    public void checkVersion()
    {
        File manifest = new File(storagePath_, ".manifest");
        if (! manifest.exists())
        {
        }

        DataInputStream in = null;
        int version = 0;

        // If the manifest is missing or not gzip data, opening throws, the trace is printed and
        // version stays 0.
        try
        {
            in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(manifest))));
            version = in.readInt();
        }
        catch(Exception e)
        {
            Throwables.printStackTrace(e);
        }

        Streams.close(in);
    }

    void setupManifest()
    {
        File manifest = new File(storagePath_, ".manifest");
        if (manifest.exists())
        {
            // すでにバージョンが書き込まれている場合は触らない
            return;
        }

        DataOutputStream out = null;
        try
        {
            // Parent directories must exist before FileOutputStream can create the manifest file.
            new File(storagePath_).mkdirs();
            out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(manifest))));
            out.writeInt(STORAGE_VERSION);
        }
        catch(Exception e)
        {
            Throwables.printStackTrace(e);
        }

        // The stream has to be closed for the buffered int and the gzip trailer to reach the file.
        Streams.close(out);
    }

    @Override
    public LegacyEntry readEntry(String name, String id)
    {
        // The lookup goes through the active record first, so an archived id is read from its
        // archive and not from the stub.
        return getResource(name, id).readEntry(id);
    }

    @Override
    public void readContent(String name, String id, LegacyContentHandler contentHandler)
    {
        getResource(name, id).readContent(id, contentHandler);
    }

    @Override
    public void writeEntry(String name, LegacyEntry entry, String indexType, Collection<String> indexKeys, Collection<String> indexProperties, LegacyFeedFilter filter)
    {
        // The target resource is chosen by entry.id, so an archived entry is rewritten inside its
        // archive.
        getResource(name, entry.id).writeEntry(entry, indexType, indexKeys, indexProperties, filter);
    }

    @Override
    public long writeContent(String name, String id, InputStream contentStream, long contentLength)
    {
        long ret = getResource(name, id).writeContent(id, contentStream, contentLength);
        // -1 counts as a failed write; it is logged and still returned unchanged to the caller.
        if (ret == -1) Throwables.printStackTrace(new Exception( "content file is not write: " + id));
        return ret;
    }

    @Override
    public void archive(String name, String id)
    {
        Resource activeResource = getActiveResource(name);
        LegacyEntry entry = activeResource.getEntity().readEntry(id);
        // Entries that already carry a non-empty "archive" value are skipped, so archiving twice
        // has no effect.
        if (entry != null && entry.getMetadata("archive").equals(""))
        {
            // The "archive" value is empty on this path, so the id always comes from the entry's
            // "updated" time, formatted as yyyyMM.
            String archiveId = getArchiveId(entry);
            entry.setMetadata("archive", archiveId);
            Resource archiveResource = getArchivedResource(name, archiveId);
            // The archive directory must exist before the full entry is written into it.
            archiveResource.getSite().mkdirs();
            archiveResource.writeEntry(entry);
            // The stub keeps the "archive" metadata set above but drops all properties, so later
            // getResource calls redirect to the archive.
            LegacyEntry archivedEntry = new LegacyEntry(entry);
            archivedEntry.properties.clear();
            archivedEntry.metadata.put("moved", Boolean.valueOf(true));
            activeResource.writeEntry(archivedEntry);
            // Content moves only after both records are written, so the stub never points at an
            // archive that has no entry.
            activeResource.moveContent(id, archiveResource);

            // Removes any marker left by deleteArchive, so archives() lists this archive id again.
            File deleteFlag = Files.makePath(storagePath_, "archive", archiveId, ".deleted");
            if (deleteFlag.exists())
            {
                deleteFlag.delete();
            }
        }
    }

    @Override
    public void restoreArchive(String name, String id)
    {
        // readEntry resolves through the stub, so this returns the full archived entry.
        LegacyEntry entry = readEntry(name, id);
        if (entry != null && ! entry.getMetadata("archive").equals(""))
        {
            String archiveId = entry.getMetadata("archive");
            Resource archiveResource = getArchivedResource(name, archiveId);
            Resource activeResource = getActiveResource(name);
            // Removing both markers before the write turns the active record back into a normal
            // entry, and getResource stops redirecting.
            entry.metadata.remove("archive");
            entry.metadata.remove("moved");
            archiveResource.deleteEntry(entry.id, null, null, null, null);
            activeResource.writeEntry(entry);
            archiveResource.moveContent(id, activeResource);
        }
    }

    @Override
    public Set<String> archives()
    {
        File archivePath = new File(storagePath_, "archive");
        File[] paths = archivePath.listFiles();
        Set<String> ret = new HashSet<String>();

        // listFiles returns null when no "archive" directory exists yet, giving an empty set.
        if (paths == null) return ret;

        for (File path : paths)
        {
            // Directories marked ".deleted" and empty directories are both left out of the result.
            if (!new File(path, ".deleted").exists())
            {
                String[] entries = path.list();
                if (entries != null && entries.length != 0)
                {
                    ret.add(path.getName());
                }
            }
        }

        return ret;
    }

    @Override
    public void deleteArchive(String archiveId)
    {
        File archivePath = Files.makePath(storagePath_, "archive", archiveId);
        try
        {
            // The marker is created before removal and any failure is ignored, so a directory that
            // survives removal is still hidden by archives().
            new File(archivePath, ".deleted").createNewFile();
        }
        catch(Exception e)
        {
        }
        if (archivePath.exists()) Files.remove(archivePath);
    }

    @Override
    public LegacyEntry readEntryWithExpired(String name, String id)
    {
        return getResource(name, id).readEntry(id, true, false);
    }


    @Override
    public boolean deleteEntry(String name,
            String id,
            String indexType,
            Collection<String> indexKeys,
            Collection<String> indexProperties,
            LegacyFeedFilter filter)
    {
        // Returns false only when no record is found; a stub or an archived entry both count as
        // present.
        LegacyEntry entry = getResource(name, id).readEntry(id, true, false);
        if (entry == null) return false;
        String archiveId = entry.getMetadata("archive");
        // The active record, whether stub or normal entry, is always deleted; the archived copy is
        // deleted too when the entry names an archive.
        getActiveResource(name).deleteEntry(id, indexType, indexKeys, indexProperties, filter);

        if (! archiveId.equals(""))
        {
            Resource archiveResource = getArchivedResource(name, archiveId);
            archiveResource.deleteEntry(id, indexType, indexKeys, indexProperties, filter);
        }

        return true;
    }

    @Override
    public void deleteContent(String name, String id)
    {
        getResource(name, id).deleteContent(id);
    }

    @Override
    public synchronized void deleteAll()
    {
        // Only the files three levels down (data/<resource>/<element>/<item>) are removed; the
        // resource and element directories remain.
        File dataPath = new File(storagePath_, "data");
        File[] resources = dataPath.listFiles();
        if (resources != null)
        {
            for (File resourcePath : resources)
            {
                File[] elements = resourcePath.listFiles();
                if (elements != null)
                {
                    for (File elementPath : elements)
                    {
                        File[] items = elementPath.listFiles();
                        if (items != null)
                        {
                            for (File item : items)
                            {
                                Files.remove(item);
                            }
                        }
                    }
                }
            }
        }

        Files.remove(new File(storagePath_, "archive"));

        // Each cached Resource drops its own cache before the map is cleared, so later calls build
        // fresh Resources.
        for (String key : resources_.keySet())
        {
            resources_.get(key).clearCache();
        }

        resources_.clear();
    }

    @Override
    public LegacyFeedStream getFeedStream(String name, String archive, LegacyFeedFilter filter, Collection<String> indexProperties)
    {
        Resource resource = null;
        // Both null and "" select the active resource.
        if (archive != null && ! archive.equals(""))
        {
            resource = getArchivedResource(name, archive);
        }
        else
        {
            resource = getActiveResource(name);
        }

        return resource.getFeedStream(filter, indexProperties);
    }

    @Override
    public long lastModified(String name)
    {
        long modified = getActiveResource(name).lastModified();
        long modifiedInArchive = 0l;

        // archives() is not filtered by name, so every archive id is checked (and cached) for this
        // name; the result is the largest timestamp seen.
        for (String archiveId : archives())
        {
            modifiedInArchive = getArchivedResource(name, archiveId).lastModified();
            if (modified < modifiedInArchive) modified = modifiedInArchive;
        }

        return modified;
    }

    @Override
    public Set<String> expiredEntries(String name)
    {
        Set<String> entries = new HashSet<String>();
        // The set merges ids from the active store and every archive, so an id found in several of
        // them appears once.
        entries.addAll(getActiveResource(name).expiredEntries());

        for (String archiveId : archives())
        {
            entries.addAll(getArchivedResource(name, archiveId).expiredEntries());
        }

        return entries;
    }

    @Override
    public void clearExpired(String name)
    {
        // Runs on the active store first and then on every listed archive, in the same way as
        // expiredEntries.
        getActiveResource(name).clearExpired();

        for (String archiveId : archives())
        {
            getArchivedResource(name, archiveId).clearExpired();
        }
    }

    /**
     * 指定されたリソースからエントリを読み込み、そのアーカイブ ID を取得します。
     * エントリが存在しない場合は空文字列を返します。
     */
    protected String getArchiveId(Resource resource, String id)
    {
        LegacyEntry entry = resource.readEntry(id);
        // A missing entry yields "", which getResource treats as "use the active resource".
        return entry == null ? "" : entry.getMetadata("archive");
    }

    /**
     * エントリ電文からアーカイブ ID を取得します。
     * アーカイブ ID が空の場合は updated から年月 (yyyyMM) を取得して、それをアーカイブ ID とします。
     */
    protected String getArchiveId(LegacyEntry entry)
    {
        String id = entry.getMetadata("archive");
        // A null or empty "archive" value falls back to the "updated" milliseconds rendered as six
        // digits: four for the year, two for the month.
        return id != null && ! id.equals("") ? id :
            new SimpleDateFormat("yyyyMM").format(new Date(entry.metadata.getAsLong("updated")));
    }

    /**
     * 指定されたエントリのアーカイブ ID を取得し、アーカイブ ID が空ではない場合は
     * 対応するアーカイブのリソースを、
     * 空の場合はデフォルトのリソースを取得します。
     */
    protected synchronized Resource getResource(String name, String id)
    {
        // The active record is always consulted first; only its "archive" metadata decides where
        // the id lives.
        Resource resource = getActiveResource(name);
        String archiveId = getArchiveId(resource, id);
        return archiveId.equals("") ? resource : getArchivedResource(name, archiveId);
    }

    protected synchronized Resource getActiveResource(String name)
    {
        if (! resources_.containsKey(name))
        {
            // Check and insert happen under the method lock, so two callers cannot create separate
            // Resources for one name.
            resources_.put(name, new Resource(name, new File(storagePath_, "data")));
        }

        return resources_.get(name);
    }

    protected synchronized Resource getArchivedResource(String name, String archiveId)
    {
        // For example, name "feed" and archive "A1" give the key "feed+ar:A1" and the directory
        // <storagePath>/archive/A1.
        String key = name + "+ar:" + archiveId;
        if (! resources_.containsKey(key))
        {
            resources_.put(key, new Resource(name, Files.makePath(storagePath_, "archive", archiveId)));
        }

        return resources_.get(key);
    }
}
