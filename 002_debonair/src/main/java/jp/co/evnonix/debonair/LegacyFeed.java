/*
 * Merges several LegacyFeedStream sources into one sequence, each time returning the live entry
 * with the smallest id and skipping expired, deleted or moved ones. An optional LegacyFeedFilter
 * adds a start offset and an item limit. index_ counts every merge step, including skipped start
 * entries, and count_ counts only delivered ones. The iterator and transferStream both pull
 * through nextEntry, so they share that cursor, and reading through one consumes entries for the
 * other.
 */
package jp.co.evnonix.debonair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Feed class.
 */
public class LegacyFeed implements Iterable<LegacyEntry>
{
   /**
    * サイズ.
    */
   long size_;

   /**
    * フィード内ストリーム一覧.
    */
   List<LegacyFeedStream> feedStreams_;

   /**
    * 内部フィルタ.
    */
   LegacyFeedFilter filter_;

   /**
    * インデックス.
    */
   int index_;

   /**
    * カウント.
    */
   int count_;

   /**
    * コンストラクタ.
    */
   LegacyFeed()
   {
      // -1 marks the size as not yet computed; size() fills it on the first call, so streams added
      // later are not counted.
      size_ = -1;
      feedStreams_ = new ArrayList<LegacyFeedStream>();
   }

   /**
    * フィードの先頭エントリIteratorを生成する.
    * 
    * @return エントリIterator.
    */
   public Iterator<LegacyEntry> iterator()
   {
      return new LegacyFeedIterator(this);
   }

   /**
    * フィードに含まれる全エントリ数を取得.
    * 
    * @return エントリ数.
    */
   public long size()
   {
      if (size_ < 0)
      {
         size_ = 0;

         for (LegacyFeedStream stream : feedStreams_)
         {
            // Sums each stream's own count; the filter's start offset and limit play no part here.
            size_ += stream.numberOfItems();
         }
      }

      return size_;
   }

   /**
    * 次のエントリを取得.
    * 終端に達した又は規定数を満たした場合は null が返る.
    * 
    * @return 次のエントリ.
    */
   public LegacyEntry nextEntry()
   {
      if (filter_ != null)
      {
         // 開始位置に達していない場合は、位置を進める.
         if (index_ == 0 && filter_.startIndex > 0)
         {
            // Skipping happens only while index_ is still 0, that is, before anything has been
            // read or skipped. With startIndex 3, three nextEntry(false) calls bring index_ to 3
            // without touching count_.
            while (index_ < filter_.startIndex)
            {
               if (nextEntry(false) == null)
               {
                  return null;
               }
            }
         }

         // 取得数に達している場合は、終端.
         if (0 < filter_.numberOfItems && filter_.numberOfItems <= count_)
         {
            // A numberOfItems of 0 means no limit. With 5, the sixth call finds count_ at 5 and
            // returns null.
            return null;
         }
      }

      return nextEntry(true);
   }

   /**
    * 次のエントリを取得.
    * 終端に達した又は規定数を満たした場合は null が返る.
    * 
    * @param countup 次のエントリの取得数をカウントアップするか.
    * 
    * @return 次のエントリ.
    */
   protected LegacyEntry nextEntry(boolean countup)
   {
      // それぞれのストリームのエントリからソートキーが小さい方を選出する.
      LegacyEntry ret = null;
      LegacyFeedStream retStream = null;
      LegacyEntry entry = new LegacyEntry();
      LegacyFeedStream stream;
      for (int i = 0; i < feedStreams_.size(); ++i)
      {
         stream = feedStreams_.get(i);

         entry = stream.peek();
         // 期限切れ・削除済み・移動済みの先頭は読み捨て、後続のエントリを見る.
         while (entry != null && LegacyEntryStream.isExpiredOrMoved(entry))
         {
            stream.popFront();
            entry = stream.peek();
         }
         if (entry != null)
         {
            // 移動済み、削除済みエントリではない.
            if (LegacyEntryStream.isExpiredOrMoved(entry) == false)
            {
               // The smallest id by String.compareTo wins, so "a10" comes before "a2". On equal
               // ids the earlier stream's entry is kept, because only a strictly greater id is
               // replaced; the later one stays at the head of its stream for a following call.
               if (ret == null || ret.id.compareTo(entry.id) > 0)
               {
                  ret = entry;
                  retStream = stream;
               }
            }
         }
      }

      // 選出したエントリのストリームのみ進める.
      if (retStream != null)
      {
         retStream.popFront();
      }

      // index_ advances even when every stream is exhausted and null is returned.
      ++index_;

      // カウントアップしてよい場合.
      if (countup)
      {
         ++count_;
      }

      return ret;
   }

   /**
    * ストリームに転送.
    * 取得できるエントリを順に、ID・アーカイブID・期限・メタデータ・プロパティの形式で書き出す.
    * 
    * @param out 出力先のストリーム.
    * @throws IOException 入出力エラー発生時.
    */
   public void transferStream(OutputStream out) throws IOException
   {
      // nextEntry applies the filter's start and limit, and each entry is written in the layout
      // LegacyEntryStream.read parses.
      DataOutputStream ostream = new DataOutputStream(out);
      LegacyEntry entry = null;
      while ((entry = nextEntry()) != null)
      {
         LegacyEntryStream.write(ostream, entry);
      }
   }

   /**
    * ストリームを追加.(package用)
    * 
    * @param stream ストリーム.
    */
   void addStream(LegacyFeedStream stream)
   {
      feedStreams_.add(stream);
   }

   /**
    * 内部フィルタを設定.
    * 
    * @param filter フィルタ.
    */
   public void setFilter(LegacyFeedFilter filter)
   {
      // Start skipping depends on index_ being 0, so a filter set after reading has begun applies
      // its limit but skips no entries.
      filter_ = filter;
   }

   /**
    * 内部フィルタを取得.
    * 
    * @return フィルタ.
    */
   public LegacyFeedFilter getFilter()
   {
      return filter_;
   }
}
