/*
 * Deletes one entry, given the resource and id=..., printing an error and stopping when the id is
 * blank or the entry does not exist.
 */
package jp.co.evnonix.debonair.tools;

import jp.co.evnonix.debonair.LegacyStore;

public class Delete {
	public static void main(String[] args) throws Exception {
		Args parsed = new Args(args);
		// With no arguments at all the tool exits silently.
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
		store.delete(id);
		System.out.println("deleted: " + parsed.resource + "/" + id);
	}
}
