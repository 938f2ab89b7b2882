/*
 * Splits the entries of the entry file into numbered block files and overlaps the first block with
 * the caller. prepare opens the file and starts a helper thread that writes block "0"; run then
 * waits for it and writes blocks "1", "2" and onward from the same stream. With no entry file,
 * prepare writes all cached entries to block "0" itself and run does nothing. Both threads read
 * one shared stream, and run reads it only after joining the helper, so their reads never
 * interleave.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeedFilter;
import jp.co.evnonix.io.Streams;

class DefaultAggregator extends Aggregator {
  /**
   * Writes block "0" on its own thread, so a reader can wait for the first block without waiting
   * for the rest.
   */
  class BlockAggregator extends Thread {
    DataInputStream in_;
    File destPath_;
    LegacyFeedFilter filter_;
    Map<String, LegacyEntry> cache_;
    int numberOfItems_;
    
    BlockAggregator(
        DataInputStream in, File destPath,
        LegacyFeedFilter filter, Map<String, LegacyEntry> cache) {
      in_ = in;
      destPath_ = destPath;
      filter_ = filter;
      cache_ = cache;
    }
    
    public void run() {
      numberOfItems_ = writeBlock(in_,
          new File(destPath_, "0"), filter_, cache_);
    }
    
    public int numberOfItems() {
      return numberOfItems_;
    }
  }

  BlockAggregator firstBlockAggregator_;
  DataInputStream in_;
  int numberOfItems_;
  boolean firstBlockCounted_;
  
  DefaultAggregator() {}
  
  @Override
  public void prepare() {
    File entryFile = getEntryFile();
    File workspacePath = getWorkspacePath();
    LegacyFeedFilter filter = getFeedFilter();
    Map<String, LegacyEntry> cache = getCache();
    // With no entry file the cache is the only source; in_ stays null, which makes run return at
    // once.
    if(entryFile == null) {
      DataOutputStream out = null;
      try {
        out = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(new File(workspacePath, "0"))));
        for(String id : cache.keySet()) {
          if(writeBlock(cache.get(id), out, filter)) {
            numberOfItems_++;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        Streams.close(out);
      }
      return;
    }
    
    // An entry file that exists but cannot be opened is a failure that reaches the caller,
    // not an empty store.
    try {
      in_ = new DataInputStream(new BufferedInputStream(
          new FileInputStream(entryFile)));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    firstBlockAggregator_ = new BlockAggregator(in_, workspacePath, filter, cache);
    firstBlockAggregator_.start();
  }
  
  @Override
  public void run() {
    if(in_ == null) {
      return;
    }
    waitAggregatingFirstBlock();
    
    int nwrites = 0;
    // block "0" is written by the first block aggregator
    int c = 1;
    LegacyFeedFilter filter = getFeedFilter();
    File workspacePath = getWorkspacePath();
    Map<String, LegacyEntry> cache = getCache();
    try {
      // Each pass resumes where the previous block stopped reading. With a block size of 100 and
      // 250 matching entries, block 0 gets 100, blocks 1 and 2 get 100 and 50, and the next call
      // returns 0, ending at a total of 250.
      while((nwrites = writeBlock(in_, new File(workspacePath, String.valueOf(c)), filter, cache)) > 0) {
        numberOfItems_ += nwrites;
        c++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Streams.close(in_);
    }
  }
  
  @Override
  public synchronized void waitAggregatingFirstBlock() {
    if(firstBlockAggregator_ == null) {
      return;
    }
    
    try {
      // Blocks until the helper finishes; if the wait is interrupted, nothing is counted and a
      // later call joins again.
      firstBlockAggregator_.join();
      // This assigns rather than adds, so it happens once, before run() adds the later blocks to
      // the count; a later call leaves the running total alone.
      if (!firstBlockCounted_) {
        numberOfItems_ = firstBlockAggregator_.numberOfItems();
        firstBlockCounted_ = true;
      }
    } catch (InterruptedException e) {
    }
  }
  
  @Override
  public int numberOfItems() {
    return numberOfItems_;
  }
}
