/*
 * Record of string key and value fields, with an optional object id and expiration date. It is the
 * unit collected in StoreDBList and handed to StoreCallback. The no-argument constructor leaves
 * the id null, and the expiration stays null unless set.
 */
package jp.co.evnonix.debonair;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreDBObject {
  private String objectId_ = null;
  private Map<String, String> map_;
  private Date exp_ = null;

  public StoreDBObject() {
    map_ = new HashMap<>();
  }

  public StoreDBObject(String objectId) {
    this();
    objectId_ = objectId;
  }

  public String get(String key) {
    return map_.get(key);
  }
  
  public void put(String key, String value) {
    map_.put(key, value);
  }

  public void putAll(Map<String, String> map) {
    map_.putAll(map);
  }

  public void setExpiration(Date exp) {
    exp_ = exp;
  }
  
  public Date getExpiration() {
    return exp_;
  }

  public String getObjectId() {
    return objectId_;
  }
 
  /**
   * Returns the live map, not a copy, so changes made through it are seen by get and put.
   */
  public Map<String, String> getMap() {
    return map_;
  }
  
}
