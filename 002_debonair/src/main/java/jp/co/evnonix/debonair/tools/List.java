/*
 * Prints every entry of a resource, one line each, as its id followed by its properties in braces.
 */
package jp.co.evnonix.debonair.tools;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeed;
import jp.co.evnonix.debonair.LegacyStore;

public class List {
	public static void main(String[] args) throws Exception {
		Args parsed = new Args(args);
		if (parsed.resource.length() == 0) {
			return;
		}
		LegacyFeed feed = LegacyStore.open(parsed.resource).list();

		for (LegacyEntry entry : feed) {
			System.out.print(entry.id + ": {");
			// The flag puts a comma before every property but the first, e.g. 7: {a: "1", b: "2"}.
			boolean first = true;
			for (String key : entry.properties.keySet()) {
				if (first) {
					first = false;
				}
				else {
					System.out.print(", ");
				}
				System.out.print(key + ": \"" + entry.properties.getAsString(key) + "\"");
			}
			System.out.println("}");
		}
	}
}
