/*
 * Serializes LegacyEntry objects to JSON, alone or as an "entries" array under optional feed-level
 * attributes. Before serializing, each entry's id is written into its own data, so the caller's
 * entries are changed in place.
 */
package jp.co.evnonix.debonair;

import java.util.Collection;

import jp.co.evnonix.json.Json;
import jp.co.evnonix.leaf.ArrayLeaf;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

/**
 *  エントリ操作クラス.
 */
public class LegacyEntries
{

   /**
    * インスタンス化しない.
    */
   private LegacyEntries()
   {
   }

   /**
    * JSON文字列変換.
    * 
    * @param entry 対象.
    * 
    * @return JSON文字列.
    */
   public static String toJson(LegacyEntry entry)
   {
      // The id lives in a separate field, so it is put into data first. Metadata and properties
      // are bins inside data, so they appear in the JSON too.
      entry.data.put("id", entry.id);
      return Json.toJson(entry.data);
   }

   /**
    * JSON文字列変換.
    * 
    * @param entries 対象.
    * 
    * @return JSON文字列.
    */
   public static String toJson(Collection<LegacyEntry> entries)
   {
      return toJson(entries, null);
   }

   /**
    * JSON文字列変換.
    * 
    * @param entries 対象.
    * @param attributes 属性.
    * 
    * @return JSON文字列.
    */
   public static String toJson(Collection<LegacyEntry> entries, HashLeaf attributes)
   {
      // Attributes are copied first and "entries" is put afterwards, so an attribute named
      // "entries" is replaced by the array.
      Leaf feed = new HashLeaf();
      if (attributes != null)
      {
         for (String key : attributes.keySet())
         {
            feed.put(key, attributes.get(key));
         }
      }
      // The array returned by put is the node that the entries are then added to.
      Leaf entryNode = feed.put("entries", new ArrayLeaf());
      for (LegacyEntry entry : entries)
      {
         entry.data.put("id", entry.id);
         entryNode.add(entry.data);
      }
      return Json.toJson(feed);

   }

}
