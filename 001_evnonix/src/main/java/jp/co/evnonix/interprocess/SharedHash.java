/*
 * Keeps a string-to-string map that several processes share through one file in a temporary
 * directory. Each read reloads the file through reader_ when needsSync sees that it changed. Each
 * put runs load, update and store as one task through exclusiveExecutor_, so pairs written by
 * others are kept. The file is a flat run of writeUTF key/value pairs, and lastSyncTime_ holds the
 * file timestamp seen at the last complete load.
 */
package jp.co.evnonix.interprocess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.ExclusiveExecutor;

public class SharedHash {
        
    /**
     * Timestamp of the file at the last complete load; 0 means not yet loaded or the last store
     * failed, and either one forces a reload.
     */
    long lastSyncTime_;
    File entity_;
    Map<String,String> values_ = new HashMap<String,String>();
    ExclusiveExecutor exclusiveExecutor_ = new ExclusiveExecutor();
    String exclusiveName_;
    
    Runnable writer_ = new Runnable() {
        public void run() {
            store();
        }
    };
    Runnable reader_ = new Runnable() {
        public void run() {
            load();
        }
    };
    /**
     * Rereads the file before adding the pair, so the stored map joins the latest file contents
     * with this one change.
     */
    class EntityUpdater implements Runnable {
        String key_;
        String value_;
        public EntityUpdater(String key,String value) {
            key_ = key;
            value_ = value;
        }
        public void run() {
            load();
            values_.put(key_,value_);
            store();
        }
    };
    
    /**
     * The itat.io.tmpdir property overrides java.io.tmpdir; for name "jobs" the file is
     * itatshash_jobs in that directory.
     */
    public SharedHash(String name) {
        exclusiveName_ = "itatshash_"+name;
        entity_ = new File(
            System.getProperty("itat.io.tmpdir",System.getProperty("java.io.tmpdir")),
            exclusiveName_
        );
    }
    
    public SharedHash(String name,File tmpdir) {
        exclusiveName_ = "itatshash_"+name;
        entity_ = new File(
            tmpdir,exclusiveName_
        );
        
    }
    
    public void put(String key,String value) {
        exclusiveExecutor_.execute(
            new EntityUpdater(key,value)
        );
    }
    
    public String get(String key) {
        sync();
        return values_.get(key);
    }
    
    public void clear() {
        values_.clear();
        exclusiveExecutor_.execute(writer_);
    }
    
    public boolean containsKey(String key) {
        sync();
        return values_.containsKey(key);
    }

    public Set<String> keySet() {
        sync();
        return values_.keySet();
    }
    
    /**
     * Copies the in-memory map as it stands, without calling sync first.
     */
    public void copyTo(Map<String,String> hash) {
        hash.putAll(values_);
    }
    
    protected void sync() {
        if (!needsSync()) {
            return;
        }
        exclusiveExecutor_.execute(reader_);
    }

    /**
     * True when nothing has been loaded yet, or when the file exists with a timestamp other than
     * the recorded one. A successful store leaves lastSyncTime_ unchanged, so the file's new
     * timestamp makes the next read reload it.
     */
    protected boolean needsSync() {
        return (
            lastSyncTime_ == 0 ||
            (entity_.exists() && lastSyncTime_ != entity_.lastModified())
        );
    }
    
    protected void store() {
        DataOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Each pair is written as two writeUTF strings. A null value, or a string over 65535
            // encoded bytes, makes writeUTF throw before the file is opened, so it keeps its pairs
            // and the next access reloads them.
            for (String key : values_.keySet()) {
                out.writeUTF(key);
                out.writeUTF(values_.get(key));
            }
            OutputStream file = new BufferedOutputStream(new FileOutputStream(entity_));
            try {
                bytes.writeTo(file);
            } finally {
                Streams.close(file);
            }
        } catch (Exception e) {
            // Resetting to 0 makes the next read reload from the file.
            lastSyncTime_ = 0;
            Throwables.printStackTrace(e);
        } finally {
            Streams.close(out);
        }
    }
    
    protected void load() {
        // Clearing first means a missing file yields an empty map; lastSyncTime_ is not touched
        // then, so while it is 0 every read tries again.
        values_.clear();
        if (!entity_.exists()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(entity_))
            );
            String key = null,value = null;
            // key/value pairs are read until the end of the file is reached
            for (;;) {
                key = in.readUTF();
                value = in.readUTF();
                values_.put(key,value);
            }
        } catch (EOFException e) {
            // Only reaching the end of the file counts as a complete load; any other error keeps
            // the pairs read so far and the old timestamp.
            lastSyncTime_ = entity_.lastModified();
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        } finally {
            Streams.close(in);
        }
    }

}
