/*
 * Turns entries into JSON text, either one entry alone or many under an "entries" array beside
 * optional top-level attributes.
 */
package jp.co.evnonix.debonair;

import java.util.Collection;

import jp.co.evnonix.json.Json;
import jp.co.evnonix.leaf.ArrayLeaf;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

public class SimpleEntries {
  
  private SimpleEntries() {}
  
  public static String toJson(SimpleEntry entry) {
    // Writes the id into the entry's own data, so the entry keeps an "id" key after the call.
    entry.data.put("id", entry.id);
    return Json.toJson(entry.data);
  }
  
  public static String toJson(Collection<SimpleEntry> entries) {
    return toJson(entries, null);
  }
  
  public static String toJson(Collection<SimpleEntry> entries, HashLeaf attributes) {
    Leaf feed = new HashLeaf();
    if (attributes != null) {
      for (String key : attributes.keySet()) {
        feed.put(key, attributes.get(key));
      }
    }
    // Attribute keys are copied first, so an attribute named "entries" is replaced by the array.
    Leaf entryNode = feed.put("entries", new ArrayLeaf());
    for (SimpleEntry entry : entries) {
      entry.data.put("id", entry.id);
      entryNode.add(entry.data);
    }
    return Json.toJson(feed);
  }
  
}
