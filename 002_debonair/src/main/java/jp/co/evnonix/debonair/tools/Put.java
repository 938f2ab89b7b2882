/*
 * Updates an existing entry by merging the key=value arguments into its properties and putting it
 * back, after checking that id is given and the entry exists.
 */
package jp.co.evnonix.debonair.tools;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyStore;

public class Put {
	public static void main(String[] args) throws Exception {
		Args parsed = new Args(args);
		if (parsed.resource.length() == 0) {
			return;
		}
		String id = parsed.properties.containsKey("id") ? parsed.properties.get("id") : "";
		LegacyStore store = LegacyStore.open(parsed.resource);
		if (id.equals("")) {
			System.out.println("ERROR: value of [id] is blank.");
			return;
		}
		if (!store.exists(id)) {
			System.out.println("ERROR: " + parsed.resource + "/" + id + " not found.");
			return;
		}
		LegacyEntry entry = store.get(id);
		// Given keys overwrite stored values and others are kept; id itself is also written as a
		// property.
		for (String key : parsed.properties.keySet()) {
			entry.properties.put(key, parsed.properties.get(key));
		}
		store.put(entry);
		System.out.println("updated: " + parsed.resource + "/" + id);
	}
}
