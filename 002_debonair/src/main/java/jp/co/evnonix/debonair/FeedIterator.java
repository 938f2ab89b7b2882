package jp.co.evnonix.debonair;

import java.util.Iterator;

/**
 * エントリIterator.Feedからエントリを列挙するためのクラス.
 */
public class FeedIterator implements Iterator<Entry>
{
   /**
    * 対象.
    */
   Feed feed_;

   /**
    * エントリ.
    */
   Entry entry_;

   /**
    * コンストラクタ.
    * 
    * @param feed 対象.
    */
   FeedIterator(Feed feed)
   {
      feed_ = feed;
      try
      {
         // If the first read fails, entry_ stays null and the iterator is empty.
         entry_ = feed_.nextEntry();
      }
      catch (StoreException e)
      {
      }
   }

   /**
    * 次を持っているか.
    * 
    * @return 次を持っているとき、true.
    * */
   public boolean hasNext()
   {
      return entry_ != null;
   }

   /**
    * 次のエントリを取得.
    * 
    * @return 次のエントリ.
    */
   public Entry next()
   {
      Entry ret = entry_;
      try
      {
         entry_ = feed_.nextEntry();
      }
      catch (StoreException e)
      {
         // On failure entry_ keeps its old entry, so hasNext still reports true and the current
         // entry is not returned.
         return null;
      }
      return ret;
   }

   /**
    * 操作の対象を削除.
    */
   public void remove()
   {
      throw new java.lang.UnsupportedOperationException();
   }
}
