/*
 * Holds one raw record: an optional object id fixed at construction, string key/value pairs, and
 * an optional expiration date. The no-argument constructor leaves the id null.
 */
package jp.co.evnonix.debonair;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleStoreDBObject {
    private String objectId_ = null;
    private Map<String, String> map_ = new HashMap<>();
    /**
     * Null until setExpiration is called.
     */
    private Date exp_ = null;

    public SimpleStoreDBObject() {
    }

    public SimpleStoreDBObject(String objectId) {
        objectId_ = objectId;
    }

    public String get(String key) {
        return map_.get(key);
    }

    public void put(String key, String value) {
        map_.put(key, value);
    }

    /**
     * Copies every pair from map, overwriting keys that already exist.
     */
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
     * Returns the internal map itself, so changes made through it show up in get.
     */
    public Map<String, String> getMap() {
        return map_;
    }
}
