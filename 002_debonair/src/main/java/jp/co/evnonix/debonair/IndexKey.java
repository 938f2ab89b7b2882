/*
 * Collects metadata and property field names, each in its own Entry with value 1, and get turns
 * them into a MongoDB key document with paths "data.metadata.<key>" or "data.property.<key>", each
 * name passed through MongoUtil.encodeKey. Fields are appended in the order the add calls were
 * made, which sets the order of a compound key.
 */
package jp.co.evnonix.debonair;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.evnonix.leaf.Leaf;

/**
 * インデックスキー.
 */
public class IndexKey
{
   /**
    * エントリ一覧.
    * 複合キーを中に含む.
    */
   private List<Entry> entries;

   /**
    * コンストラクタ.
    * 
    */
   public IndexKey()
   {
      entries = new ArrayList<Entry>();
   }

   /**
    * キーを追加.
    * 
    * @param key キー.
    */
   public void addMetadataKey(String key)
   {
      Entry entry = new Entry();
      // The 1 is read back with getAsInt in get; in MongoDB index keys 1 means ascending order.
      entry.metadata.put(key, 1);
      entries.add(entry);
   }

   /**
    * キーを追加.
    * 
    * @param key キー.
    */
   public void addPropertyKey(String key)
   {
      Entry entry = new Entry();
      entry.properties.put(key, 1);
      entries.add(entry);
   }

   /**
    * キーを取得.
    * 
    * @return キー.
    */
   BasicDBObject get()
   {
      BasicDBObject keys = new BasicDBObject();
      // Each entry holds just one key, but both bins are still walked, so metadata and property
      // keys come out in the order they were added.
      for (Entry entry : entries)
      {
         Leaf metadata = entry.metadata;
         for (String key : metadata.keySet())
         {
            keys.append("data.metadata." + MongoUtil.encodeKey(key),
                  metadata.getAsInt(key));
         }
         Leaf properties = entry.properties;
         for (String key : properties.keySet())
         {
            keys.append("data.property." + MongoUtil.encodeKey(key),
                  properties.getAsInt(key));
         }
      }

      return keys;
   }
}
