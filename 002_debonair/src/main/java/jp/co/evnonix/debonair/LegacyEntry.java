package jp.co.evnonix.debonair;

import java.util.Date;

import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

/**
 * エントリクラス.
 */
public class LegacyEntry
{
   /**
    * エントリ.
    */
   public Leaf data;

   /**
    * メタデータ.
    */
   public Leaf metadata;

   /**
    * プロパティ.
    */
   public Leaf properties;

   /**
    * ID.
    */
   public String id = "";

   /**
    * コンストラクタ.<br>
    * データ作成を行う.
    */
   public LegacyEntry()
   {
      initialize(null);
   }

   /**
    * コンストラクタ.
    * 
    * @param another 別のエントリ.
    */
   public LegacyEntry(LegacyEntry another)
   {
      // Copies the id and a clone of the other entry's data.
      this.id = another.id;
      initialize(another.data);
   }

   /**
    * コンストラクタ.<br>
    * データ作成を行う.
    * 
    * @param id ID.
    */
   public LegacyEntry(String id)
   {
      this.id = id;
      initialize(null);
   }

   /**
    * コンストラクタ.<br>
    * 
    * @param aData データ.
    */
   public LegacyEntry(Leaf aData)
   {
      initialize(aData);
   }

   /**
    * コンストラクタ.<br>
    * 
    * @param id ID.
    * @param aData データ.
    */
   public LegacyEntry(String id, Leaf aData)
   {
      this.id = id;
      initialize(aData);
   }

   /**
    * 初期化.
    * 
    * @param aData データ.
    */
   private void initialize(Leaf aData)
   {
      // Works on a clone of aData, so the caller's Leaf does not receive the bins added below.
      data = aData != null ? (Leaf)aData.clone():new HashLeaf();
      // metadata and properties are the "metadata" and "property" nodes of data. They are not
      // separate stores, so they are not copied again.
      metadata = initialize(data, "metadata");
      properties = initialize(data, "property");
   }

   /**
    * 初期化.
    * 指定されたキーのbinを設定する.無いときは新規作成する.
    * 
    * @param aData データ.
    * @param key キー.
    * 
    * @return 指定されたキーのbin.
    */
   private Leaf initialize(Leaf aData, String key)
   {
      // An existing bin is reused, so data that already holds properties keeps them.
      return aData.containsKey(key) ? aData.get(key):aData.put(key, new HashLeaf());
   }

   // Convenience.

   /**
    * 作成日時を取得.
    * 
    * @return 作成日時.
    */
   public Date getPublished()
   {
      // The stored value is milliseconds since the epoch.
      return new Date(metadata.getAsLong("published"));
   }

   /**
    * 更新日時を取得.
    * 
    * @return 更新日時.
    */
   public Date getUpdated()
   {
      return new Date(metadata.getAsLong("updated"));
   }

   /**
    * コンテンツの長さを取得.
    * 
    * @return コンテンツ長.
    */
   public long getContentLength()
   {
      return metadata.getAsLong("content.length");
   }

   /**
    * GZip済みコンテンツの長さを取得.
    * 
    * @return コンテンツ長.
    */
   public long getContentGzipLength()
   {
      return metadata.getAsLong("content.gzip.length");
   }

   /**
    * コンテンツタイプを取得.
    * 
    * @return コンテンツタイプ.
    */
   public String getContentType()
   {
      return metadata.getAsString("content.type");
   }

   /**
    * コンテンツタイプを設定.
    * 
    * @param type コンテンツタイプ.
    */
   public void setContentType(String type)
   {
      metadata.put("content.type", type);
   }

   /**
    * メタデータの値を取得.
    * 
    * @param key キー.
    * 
    * @return 値.
    */
   public String getMetadata(String key)
   {
      return metadata.getAsString(key);
   }

   /**
    * メタデータの値を設定.
    * 
    * @param key キー.
    * @param value 値.
    */
   public void setMetadata(String key, String value)
   {
      metadata.put(key, value);
   }

   /**
    * プロパティの値を取得.
    * 
    * @param key キー.
    * 
    * @return 値.
    */
   public String getProperty(String key)
   {
      return properties.getAsString(key);
   }

   /**
    * プロパティの値を取得.
    * 
    * @param key キー.
    * @param def デフォルト値.
    * 
    * @return 値.
    */
   public String getProperty(String key, String def)
   {
      return properties.getAsString(key, def);
   }

   /**
    * 対象プロパティを真偽値として取得する.
    * 
    * @param key プロパティ名.
    * 
    * @return プロパティが真の場合、true.
    */
   public boolean is(String key)
   {
      return properties.getAsBool(key);
   }

   /**
    * プロパティの値を設定.
    * 
    * @param key キー.
    * @param value 値.
    */
   public void setProperty(String key, String value)
   {
      properties.put(key, value);
   }

   /**
    * 初期化.
    */
   public void clear()
   {
      // Only the id and the two bins are emptied. Other keys in data stay.
      id = "";
      metadata.clear();
      properties.clear();
   }
}
