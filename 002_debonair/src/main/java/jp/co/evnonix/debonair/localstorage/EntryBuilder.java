/*
 * Builds a directory of numbered gzip block files from a sequence of entries, with side files:
 * ".id" records each block's number with its first and last id, ".expired" lists the ids of
 * expired entries, and ".size" holds the count of live entries. add buffers entries and calls
 * flush whenever the buffer fills; each flushed block is also fed to every registered index
 * builder on the shared thread pool. close writes the last block and ".size", then closes the
 * index builders.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyEntryStream;
import jp.co.evnonix.debonair.LegacyStore;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Throwables;

public class EntryBuilder {
  final static int DEFAULT_BUF_SIZE = 1024;
  
  List<LegacyEntry> buf_;
  List<String> expiredNames_ = new ArrayList<String>();
  File todir_;
  int bufSize_;
  /**
   * Number of the next block file to write, which is also the count of blocks written so far.
   */
  int index_;
  /**
   * Counts added entries that are neither expired nor moved; written to ".size" on close.
   */
  int entriesSize_;
  List<IndexBuilder> indexBuilders_ = new ArrayList<IndexBuilder>();
  ResourceSite site_;
  /** Set by an index builder task that failed. */
  volatile RuntimeException indexError_;
  
  public EntryBuilder(File todir) {
    init(todir, DEFAULT_BUF_SIZE);
  }

  public EntryBuilder(File todir, int bufSize) {
    init(todir, bufSize);
  }
  
  public void addIndexBuilder(IndexBuilder indexBuilder) {
    indexBuilders_.add(indexBuilder);
  }
  
  /**
   * Entries already marked deleted, or with a delete marker on the site, are dropped. An expired
   * entry is still buffered but flagged "delete", its id is queued for ".expired" and its
   * compositions are removed, and it is not counted in entriesSize_.
   */
  public void add(LegacyEntry e) {
    if(buf_ == null) {
      return;
    }

    do {
      if (e == null) {
        break;
      }
      if(e.metadata.getAsBool("delete") || site_.getDeletePath(e.id).exists()) {
        break;
      }
      if (LegacyEntryStream.isExpired(e)) {
        e.metadata.put("delete", true);
        expiredNames_.add(e.id);
        
        //delete compositions
        deleteCompositions(e);
      }
      
      if (!LegacyEntryStream.isExpiredOrMoved(e)) {
        entriesSize_ ++;
      }
      
      buf_.add(new LegacyEntry(e));
      if (buf_.size() >= bufSize_) {
        flush();
      }
      return;
    } while (false);
  }
  
  /**
   * Number of composition-delete threads currently running, shared by all builders.
   */
  static AtomicInteger threads_ = new AtomicInteger();
  /**
   * The composition value is a run of bracketed "store:id" tokens. For "[s1:x][s2:y]" the first
   * "][" is at 5, which gives the token "s1:x" and leaves "[s2:y]", whose brackets are then
   * stripped to give "s2:y". Each token with a colon names a store and an id, and an id that
   * exists is deleted on its own thread.
   */
  protected void deleteCompositions(LegacyEntry e) {
    String composition = e.metadata.getAsString("composition");
    List<String> tokens = new ArrayList<String>();
    int i = composition.indexOf("][");
    while(i != -1) {
      String token = composition.substring(1, i);
      tokens.add(token);

      composition = composition.substring(i+1);
      i = composition.indexOf("][");
    }
    if(!composition.equals("")) {
      composition = composition.substring(1, composition.length() - 1);
      tokens.add(composition);
    }
    
    for(String token : tokens) {
      int p = token.indexOf(":");
      if(p == -1) {
        continue;
      }
      
      final LegacyStore store = LegacyStore.open(token.substring(0, p));
      final String id = token.substring(p + 1);
      
      if(!store.exists(id)) {
        continue;
      }
      
      // Waits, polling every 300 ms, while more than 30 delete threads are counted as running.
      while(threads_.get() > 30) {
        try {
          Thread.sleep(300L);
        } catch (InterruptedException e1) {
        }
      }
      
      new Thread() {
        public void run() {
          threads_.incrementAndGet();
          try {
            store.delete(id);
          } catch(Throwable e) {
            Throwables.printStackTrace(e);
          }
          threads_.decrementAndGet();
        }
      }.start();
    }
  }

  /**
   * Reads only the first entry of the gzip file and passes it to add(LegacyEntry). A missing file
   * ends at once; a read failure is reported and retried after 300 ms, for six attempts in all
   * (retry 0 through 5).
   */
  public void add(File f) {
    int retry = 0;
    do {
      if (!f.exists()) {
        break;
      }

      DataInputStream in = null;
      try {
        in = new DataInputStream(
            new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))));
        LegacyEntry e = LegacyEntryStream.read(in);
        this.add(e);
        return;
      } catch (Exception e) {
        System.out.println("rejected: " + f.getPath());
      } finally {
        Streams.close(in);
      }
      
      try {
        Thread.sleep(300L);
      } catch (InterruptedException e1) {
      }
    } while (++retry <= 5);
  }
  
  /**
   * buf_ is set to null after the last flush, so later add and close calls return at once. Index
   * builders are closed in parallel, and their failures are ignored.
   */
  public void close() {
    if (buf_ == null) {
      return;
    }

    flush();
    
    try {
      Files.write(new File(todir_, ".size"), String.valueOf(entriesSize_));
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    
    buf_ = null;
    
    List<Future<?>> threads = new ArrayList<Future<?>>();
    for(final IndexBuilder indexBuilder : indexBuilders_) {
      threads.add(
          Resource.getThreadPool().submit(new Runnable() { public void run() {
        indexBuilder.close();
      } }));
    }
    for(Future<?> t : threads) {
      try {
        t.get();
      } catch (Exception e) {
      }
    }
  }
  
  protected void init(File todir, int bufSize) {
    todir_ = todir;
    todir_.mkdirs();
    // A size of zero or less falls back to DEFAULT_BUF_SIZE; with 0 kept, every add would flush.
    bufSize_ = (bufSize > 0 ? bufSize : DEFAULT_BUF_SIZE);
    buf_ = new ArrayList<LegacyEntry>(bufSize_);
  }
  
  /**
   * Opens the file in append mode, so ids from every flush of the build accumulate in ".expired".
   */
  void flushExpired() {
    if (expiredNames_.isEmpty()) {
      return;
    }

    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(
          new FileOutputStream(new File(todir_, ".expired"), true)));
      for (String id : expiredNames_) {
        out.writeUTF(id);
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    Streams.close(out);

    expiredNames_.clear();
  }

  protected void flush() {
    flushExpired();

    // Block "0" is always written, even with no entries, so an empty build still yields one block
    // file. Later empty flushes, such as close right after a full flush, write nothing.
    if (buf_.isEmpty() && index_ > 0) {
      return;
    }

    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(
          new FileOutputStream(new File(todir_, String.valueOf(index_))))));
      for (LegacyEntry e : buf_) {
        LegacyEntryStream.write(out, e);
      }
    } catch (Exception e) {
      // A block that could not be written fails the build, so its entries are not lost quietly.
      Throwables.printStackTrace(e);
      throw new RuntimeException(e);
    } finally {
      Streams.close(out);
    }

    // Each ".id" record is an int block number followed by the first and last ids; an empty block
    // 0 gets no record.
    if (!buf_.isEmpty()) {
      out = null;
      try {
        out = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(new File(todir_, ".id"), true)));
        out.writeInt(index_);
        out.writeUTF(buf_.get(0).id);
        out.writeUTF(buf_.get(buf_.size() - 1).id);
      } catch (Exception e) {
        Throwables.printStackTrace(e);
        throw new RuntimeException(e);
      } finally {
        Streams.close(out);
      }
    }

    List<Future<?>> threads = new ArrayList<Future<?>>();
    for(IndexBuilder indexBuilder : indexBuilders_) {
      // All tasks share buf_ itself, so it must not be cleared until every future below has
      // completed.
      threads.add(Resource.getThreadPool().submit(new IndexBuildTask(indexBuilder, buf_)));
    }
    // Exceptions from get are ignored here; a failure shows up through indexError_, which
    // IndexBuildTask sets.
    for(Future<?> t : threads) {
      try {
        t.get();
      } catch (Exception e) {
      }
    }
    // A builder that failed on this block fails the build, as the index would miss the block.
    if (indexError_ != null) {
      throw indexError_;
    }
    
    // The buffer is cleared and the block number advanced only after a successful flush; a thrown
    // error leaves both unchanged.
    buf_.clear();
    index_++;
  }
  
  /**
   * Runs one index builder over one block. It records a RuntimeException in indexError_ before
   * rethrowing, because flush discards the future's exception.
   */
  class IndexBuildTask implements Runnable {
    IndexBuilder indexBuilder_;
    List<LegacyEntry> entries_;
    
    IndexBuildTask(IndexBuilder indexBuilder, List<LegacyEntry> entries) {
      indexBuilder_ = indexBuilder;
      entries_ = entries;
    }
    
    public void run() {
      try {
        indexBuilder_.feed(entries_);
      } catch (RuntimeException e) {
        indexError_ = e;
        throw e;
      }
    }
  }
}
