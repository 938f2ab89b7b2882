/*
 * An entry with a string id, an optional MongoDB ObjectId and a data tree; metadata and properties
 * are not separate stores but the "metadata" and "property" nodes inside data, so writes through
 * either show up in data and in its JSON. The getters read typed values from those nodes.
 */
package jp.co.evnonix.debonair;

import java.util.Date;

import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

import org.bson.types.ObjectId;

public class SimpleEntry {
  
  public Leaf metadata;
  public Leaf properties;
  public String id;
  public Leaf data;
  
  private ObjectId objectId = null;
  
  public SimpleEntry() {
    id = "";
    initialize(null);
  }
  
  public SimpleEntry(SimpleEntry another) {
    id = another.id;
    objectId = another.objectId;
    // Metadata and properties come across inside data; the ObjectId reference is shared with the
    // other entry.
    initialize(another.data);
  }
  
  public SimpleEntry(String id) {
    this.id = id;
    initialize(null);
  }
  
  public SimpleEntry(Leaf aData) {
    id = "";
    initialize(aData);
  }
  
  public SimpleEntry(String id, Leaf aData) {
    this.id = id;
    initialize(aData);
  }
  
  private void initialize(Leaf aData) {
    // A null argument starts an empty HashLeaf; otherwise the entry keeps aData.clone(), not aData
    // itself.
    data = aData != null ? (Leaf)aData.clone() : new HashLeaf();
    metadata = initialize(data, "metadata");
    properties = initialize(data, "property");
  }
  
  private Leaf initialize(Leaf aData, String key) {
    // Reuses an existing node under key, else stores a new empty HashLeaf and keeps what put
    // returns.
    return aData.containsKey(key) ? aData.get(key) : aData.put(key, new HashLeaf());
  }
  
  public Date getPublished() {
    // "published" is read as a long and taken by Date as milliseconds since the epoch.
    return new Date(metadata.getAsLong("published"));
  }
  
  public Date getUpdated() {
    return new Date(metadata.getAsLong("updated"));
  }
  
  public long getContentLength() {
    return metadata.getAsLong("content.length");
  }
  
  public long getContentGzipLength() {
    return metadata.getAsLong("content.gzip.length");
  }
  
  public String getContentType() {
    return metadata.getAsString("content.type");
  }
  
  public void setContentType(String type) {
    metadata.put("content.type", type);
  }
  
  public String getMetadata(String key) {
    return metadata.getAsString(key);
  }
  
  public void setMetadata(String key, String value) {
    metadata.put(key, value);
  }
  
  public String getProperty(String key) {
    return properties.getAsString(key);
  }
  
  public String getProperty(String key, String def) {
    return properties.getAsString(key, def);
  }
  
  public boolean is(String key) {
    return properties.getAsBool(key);
  }
  
  public void setProperty(String key, String value) {
    properties.put(key, value);
  }
  
  /**
   * Only metadata and properties are emptied; other keys in data remain, and both nodes stay
   * attached to it.
   */
  public void clear() {
    id = "";
    metadata.clear();
    properties.clear();
    objectId = null;
  }
  
  public ObjectId getObjectId() {
    return objectId;
  }
  
  public void setObjectId(ObjectId id) {
    objectId = id;
  }
  
}
