package jp.co.evnonix.debonair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *  エントリストリーム.
 */
public class LegacyEntryStream
{
   /**
    * 読み込み.
    * 
    * @param in 読み込み元.
    * 
    * @return 対象エントリ.
    * @throws IOException IO例外.
    */
   public static LegacyEntry read(DataInputStream in) throws IOException
   {
      LegacyEntry entry = new LegacyEntry();
      if (read(in, entry))
      {
         return entry;
      }

      return null;
   }

   /**
    * 読み込み.
    * 
    * @param in 読み込み元.
    * @param entry 対象エントリ.
    * 
    * @return 読み込んだ場合 true.
    * @throws IOException IO例外.
    */
   public static boolean read(DataInputStream in, LegacyEntry entry) throws IOException
   {
      // Clearing first keeps a reused entry from carrying keys over from the previous record.
      entry.clear();

      try
      {
         // Record layout: id, archive id, expiration, a metadata count with key/value pairs, then
         // a property count with pairs. Running out of data here means a clean end of stream.
         // Running out later in a record is thrown as EOFException.
         entry.id = in.readUTF();
      }
      catch (EOFException e)
      {
         return false;
      }
      // The archive id and expiration are read only to skip them. The same values reach metadata
      // only if the writer also put them there.
      in.readUTF(); // archive id
      in.readLong();// expiration

      // Metadata
      int size = in.readInt();
      for (int i = 0; i < size; i++)
      {
         String key = in.readUTF();
         String value = in.readUTF();
         entry.metadata.put(key, value);
      }

      // Property
      size = in.readInt();
      for (int i = 0; i < size; i++)
      {
         String key = in.readUTF();
         String value = in.readUTF();
         entry.properties.put(key, value);
      }

      return true;
   }

   /**
    * 書き込み.
    * 
    * @param out 書き出し先.
    * @param entry 書き出し対象.
    * 
    * @throws IOException IO例外.
    */
   public static void write(DataOutputStream out, LegacyEntry entry)
         throws IOException
   {
      // A missing expiration is written as -1, which isExpired treats as never expiring.
      long expiration = entry.metadata.getAsLong("expiration", -1L);

      Map<String, String> metadata = new HashMap<String, String>();
      for (String key : entry.metadata.keySet())
      {
         metadata.put(key, entry.metadata.getAsString(key));
      }

      Map<String, String> properties = new HashMap<String, String>();
      for (String key : entry.properties.keySet())
      {
         // Properties with these prefixes are never written, so they are lost in a write-then-read
         // round trip.
         if (key.startsWith("$") || key.startsWith("java$") || key.startsWith("date.")
               || key.startsWith("time.") || key.startsWith("log."))
         {
            continue;
         }
         properties.put(key, entry.properties.getAsString(key));
      }

      write(out, entry.id, entry.getMetadata("archive"), expiration, metadata, properties);
   }

   /**
    * 書き込み.
    * 
    * @param out 書き出し先.
    * @param id ID.
    * @param archiveId アーカイブID.
    * @param expiration 期限.
    * @param metadata メタデータ.
    * @param properties プロパティ.
    * 
    * @throws IOException IO例外.
    */
   public static void write(DataOutputStream out, String id, String archiveId,
         long expiration, Map<String, String> metadata, Map<String, String> properties)
         throws IOException
   {
      // writeUTF throws for text over 65535 encoded bytes, which can leave a partial record in the
      // stream.
      out.writeUTF(id);
      out.writeUTF(archiveId);
      out.writeLong(expiration);

      out.writeInt(metadata.size());
      for (String key : metadata.keySet())
      {
         out.writeUTF(key);
         out.writeUTF(metadata.get(key));
      }

      out.writeInt(properties.size());
      for (String key : properties.keySet())
      {
         out.writeUTF(key);
         out.writeUTF(properties.get(key));
      }
   }

   /**
    * 指定IDのエントリを探す.
    * 見つからない場合は null を返す.
    * 
    * @param in 読み込み先.
    * @param id ID.
    * 
    * @return エントリ.
    * @throws Exception 例外.
    */
   public static LegacyEntry find(DataInputStream in, String id) throws Exception
   {
      // One entry object is reused for every record. The stream is consumed up to and including
      // the match, or to the end when nothing matches.
      LegacyEntry entry = new LegacyEntry();
      while (read(in, entry))
      {
         if (entry.id.equals(id))
         {
            return entry;
         }
      }

      return null;
   }

   /**
    * 有効期限切れもしくは削除マークあるいは移動済みのエントリが対象の場合 trueを返す.
    * 
    * @param entry 確認対象エントリ.
    * 
    * @return 有効期限切れもしくは削除マークあるいは移動済みの場合 true.
    */
   public static boolean isExpiredOrMoved(LegacyEntry entry)
   {
      long exp = entry.metadata.getAsLong("expiration", -1L);
      // Negative means no expiry. The entry expires strictly after the stored millisecond time.
      if (0 <= exp && exp < System.currentTimeMillis())
      {
         return true;
      }

      if (entry.metadata.getAsBool("delete"))
      {
         return true;
      }

      if (entry.metadata.getAsBool("moved"))
      {
         return true;
      }

      return false;
   }

   /**
    * 有効期限切れのエントリが対象の場合 trueを返す.
    * 
    * @param entry 確認対象エントリ.
    * 
    * @return 有効期限切れの場合 true.
    */
   public static boolean isExpired(LegacyEntry entry)
   {
      long exp = entry.metadata.getAsLong("expiration", -1L);
      if (0 <= exp && exp < System.currentTimeMillis())
      {
         return true;
      }
      return false;
   }

   /**
    * 移動済みエントリが対象の場合 trueを返す.
    * 
    * @param entry 確認対象エントリ.
    * 
    * @return 移動済みの場合 true.
    */
   public static boolean isMoved(LegacyEntry entry)
   {
      return entry.metadata.getAsBool("moved");
   }

   /**
    * キャッシュデータの除去.
    * Cacheマーカーを削除した複製を作成し、そのデータを返す.
    * 
    * @param cache 除去対象のキャッシュ.
    * 
    * @return キャッシュデータを除去した状態になったデータ.
    */
   public static LegacyEntry trimCache(LegacyEntry cache)
   {
      // Works on a copy, so the "cache" marker stays on the argument.
      LegacyEntry ret = new LegacyEntry(cache);
      ret.metadata.remove("cache");
      return ret;
   }
}
