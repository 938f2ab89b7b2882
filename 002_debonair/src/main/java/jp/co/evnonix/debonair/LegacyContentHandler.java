package jp.co.evnonix.debonair;

import java.io.IOException;
import java.io.InputStream;

/**
 * 旧バージョンのコンテンツハンドラ
 */
public abstract class LegacyContentHandler
{
   /**
    * GZip済みストリーム.
    */
   boolean asGzipStream_;

   /**
    * コンストラクタ.
    */
   public LegacyContentHandler()
   {
   }

   /**
    * コンストラクタ.
    * 
    * @param asGzipStream GZip済みストリームを利用するフラグ.
    */
   public LegacyContentHandler(boolean asGzipStream)
   {
      // The no-arg constructor leaves the flag false.
      asGzipStream_ = asGzipStream;
   }

   /**
    * コンテンツのストリーム処理.
    * 
    * @param in 入力元ストリーム.
    * 
    * @return ストリーム処理を行った場合に、trueを返す.<br>
    *         処理しなかった場合は、falseを返す.
    */
   public abstract boolean stream(InputStream in) throws IOException;

   /**
    * GZip済みストリーム設定.
    * 
    * @param asGzipStream GZip済みストリーム.
    */
   public void setGzipStream(boolean asGzipStream)
   {
      // Set this before stream is called, because implementations read the flag to decide how to
      // treat the input.
      asGzipStream_ = asGzipStream;
   }

   /**
    * GZip済みストリームかを取得.
    * 
    * @return GZip済みストリームの場合にはtrue.
    */
   public boolean isGzipStream()
   {
      return asGzipStream_;
   }
}
