/*
 * Creates an entry in a resource from the key=value arguments, refusing only when a given id
 * already exists, and prints the id the store returns.
 */
package jp.co.evnonix.debonair.tools;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyStore;

public class Post {
	public static void main(String[] args) throws Exception {
		Args parsed = new Args(args);
		if (parsed.resource.length() == 0) {
			return;
		}
		String id = parsed.properties.containsKey("id") ? parsed.properties.get("id") : "";
		LegacyStore store = LegacyStore.open(parsed.resource);
		if (!id.equals("") && store.exists(id)) {
			System.out.println("ERROR: " + parsed.resource + "/" + id + " exists already.");
			return;
		}
		LegacyEntry entry = new LegacyEntry(id);
		// Every argument property, id included, is copied into the entry's properties.
		for (String key : parsed.properties.keySet()) {
			entry.properties.put(key, parsed.properties.get(key));
		}
		id = store.post(entry);
		System.out.println("posted: " + parsed.resource + "/" + id);
	}
}
