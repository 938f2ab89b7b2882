/*
 * Reads one gzip-compressed block file and appends the entries still live to a shared queue,
 * counting them in loadedSize_. An entry is dropped when the site has a delete marker for its id,
 * when the entity's inbox copy is flagged "delete", when it is expired or moved, or when the
 * filter rejects it. site_ and the block must be set before run.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Queue;
import java.util.zip.GZIPInputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

class EntryBlockLoader implements Runnable {
  File block_;
  boolean isLoading_;
  Queue<LegacyEntry> entriesBuf_;
  LegacyFeedFilter filter_;
  int loadedSize_;
  ResourceSite site_;
  ResourceEntity entity_;
  
  EntryBlockLoader(Queue<LegacyEntry> entriesBuf, LegacyFeedFilter filter) {
    entriesBuf_ = entriesBuf;
    filter_ = filter;
  }
  
  public void setBlock(File block) {
    block_ = block;
  }

  @Override
  public void run() {
    isLoading_ = true;
    DataInputStream in = null;
    try {
      in = new DataInputStream(
          new BufferedInputStream(
              new GZIPInputStream(new FileInputStream(block_))));
      LegacyEntry e = LegacyEntryStream.read(in);
      while (e != null) {
        // The do/while(false) lets each check break straight to reading the next entry.
        do {
          if(site_.getDeletePath(e.id).exists()) {
            break;
          }
          
          if(entity_ != null) {
            LegacyEntry inbox = entity_.readInboxEntry(e.id);
            if(inbox != null && inbox.metadata.getAsBool("delete")) {
              break;
            }
          }
          
          if (LegacyEntryStream.isExpiredOrMoved(e)) {
            break;
          }
          if (filter_ != null && !filter_.match(e)) {
            break;
          }
          // With a null queue the loader only counts matching entries.
          if(entriesBuf_ != null) {
            entriesBuf_.add(e);
          }
          loadedSize_ ++;
        } while(false);
        e = LegacyEntryStream.read(in);
      }
    } catch (Exception e) {
      // A read or decode error ends the block early; entries queued before it stay in the queue.
      Throwables.printStackTrace(e);
    } finally {
      Streams.close(in);
    }
    isLoading_ = false;
  }
  
  public boolean isLoading() {
    return isLoading_;
  }
  public int loadedSize() {
    return loadedSize_;
  }
}
