/*
 * Prints one entry's data as JSON, given the resource and id=..., after the same blank-id and
 * existence checks as Delete.
 */
package jp.co.evnonix.debonair.tools;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyStore;
import jp.co.evnonix.json.Json;

public class Get {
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
		// Only the data part is printed; properties and metadata are left out.
		System.out.println(Json.toJson(entry.data));
	}
}
