/*
 * Refills the inherited entry queue lazily from numbered block files under entryPath_, loading
 * them one at a time, in order, on the calling thread.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.File;

import jp.co.evnonix.debonair.LegacyFeedFilter;

public class DefaultLocalFeedStream extends LocalFeedStream {
  int blockIndex_;
  boolean eof_;
  ResourceSite site_;
  
  public DefaultLocalFeedStream(
      Resource resource, LegacyFeedFilter filter, ResourceSite site) {
    super(resource, filter);
    site_ = site;
  }
  
  protected void fillBuf() {
    if(eof_) {
      return;
    }
    
    if(entryPath_ == null || entriesBuf_.size() >= QUEUE_BUF_SIZE) {
      return;
    }

    // Blocks whose entries are all skipped are passed over; the loop stops at the first block that
    // adds something or at the first missing number, which ends the stream for good.
    while(true) {
      File f = new File(entryPath_, String.valueOf(blockIndex_));
      if(!f.exists()) {
        eof_ = true;
        break;
      }
      
      // Advanced before loading, so a block that fails to load is not read again.
      blockIndex_++;
      
      EntryBlockLoader entryBlockLoader = new EntryBlockLoader(entriesBuf_, filter_);
      entryBlockLoader.site_ = site_;
      entryBlockLoader.entity_ = resource_.getEntity();
      entryBlockLoader.setBlock(f);
      entryBlockLoader.run();
      
      if(!entriesBuf_.isEmpty()) {
        break;
      }
    }
  }
}
