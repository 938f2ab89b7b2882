/*
 * Base for background threads that copy serialized entries into numbered block files in a
 * workspace. Callers set the entry file, workspace, filter, cache and block size through the
 * setters before prepare and start. Subclasses call the stream form of writeBlock once per block,
 * and that form calls the single-entry form for each entry it reads.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.io.Streams;

abstract class Aggregator extends Thread {
  
  File entryFile_;
  File workspacePath_;
  LegacyFeedFilter feedFilter_;
  Map<String, LegacyEntry> cache_;
  /**
   * Maximum number of entries written per block; 0 means no limit, so the first block takes the
   * whole stream.
   */
  int bufSize_;
  
  void setEntryFile(File entryFile) {
    entryFile_ = entryFile;
  }
  File getEntryFile() {
    return entryFile_;
  }
  
  void setWorkspacePath(File workspacePath) {
    workspacePath_ = workspacePath;
  }
  File getWorkspacePath() {
    return workspacePath_;
  }
  
  void setFeedFilter(LegacyFeedFilter feedFilter) {
    feedFilter_ = feedFilter;
  }
  LegacyFeedFilter getFeedFilter() {
    return feedFilter_;
  }
  
  void setCache(Map<String, LegacyEntry> cache) {
    cache_ = cache;
  }
  Map<String, LegacyEntry> getCache() {
    return cache_;
  }

  void setBufSize(int bufSize) {
    bufSize_ = bufSize;
  }
  
  /**
   * Writes the entry only when there is no filter or the filter accepts it; the boolean lets
   * callers count only entries actually written.
   */
  boolean writeBlock(LegacyEntry e, DataOutputStream out,
      LegacyFeedFilter feedFilter) throws Exception {
    if(feedFilter == null || feedFilter.match(e)) {
      LegacyEntryStream.write(out, e);
      return true;
    }
    return false;
  }
  /**
   * Returns 0 for a null stream, an exhausted one, or any exception, which is printed rather than
   * thrown. The loop keeps reading until bufSize_ entries pass the filter, so a result of 0 means
   * no matching entry was left.
   */
  int writeBlock(DataInputStream in, File destPath,
      LegacyFeedFilter feedFilter, Map<String, LegacyEntry> cache) {
    if(in == null) {
      return 0;
    }
    
    DataOutputStream out = null;
    try {
      LegacyEntry e = new LegacyEntry();
      int nwrites = 0;
      while((bufSize_ == 0 || nwrites < bufSize_) &&
          LegacyEntryStream.read(in, e)) {
        // The destination file is created on the first entry read, so an empty stream leaves no
        // block file behind.
        if(out == null) {
          out = new DataOutputStream(new BufferedOutputStream(
              new FileOutputStream(destPath)));
        }
        // A cached entry with the same id is written in place of the one read from the stream.
        if(cache.containsKey(e.id)) {
          if(writeBlock(cache.get(e.id), out, feedFilter)) {
            nwrites++;
          }
        } else {
          if(writeBlock(e, out, feedFilter)) {
            nwrites++;
          }
        }
      }
      return nwrites;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Streams.close(out);
    }
    return 0;
  }
  
  public abstract void prepare();

  public abstract void waitAggregatingFirstBlock();
  public abstract int numberOfItems();
}
