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
         entry_ = feed_.nextEntry();
      }
      catch (StoreException e)
      {
         // A failed first read reaches the caller instead of looking like an empty feed.
         throw new RuntimeException(e);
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
         // A failed read reaches the caller, so a lasting failure can't loop forever.
         throw new RuntimeException(e);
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
