/*
 * Parses command-line arguments for the store tools: the first is the resource name and each later
 * one becomes a property, as key=value or a bare key with an empty value.
 */
package jp.co.evnonix.debonair.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.evnonix.debonair.LegacyStore;
import jp.co.evnonix.util.Environment;

class Args {
	
	String resource = "";
	Map<String, String> properties = new HashMap<String, String>();
	
	/**
	 * Building Args also points LegacyStore at its storage path, so each tool must construct it
	 * before opening a store.
	 */
	Args(String[] args) {
		// The file store's root: <var>/storage/01 of the product environment.
		LegacyStore.setStoragePath(new File(new Environment().getVarDir(), "storage" + File.separator + "01"));
		boolean gotResource = false;
		for (String arg : args) {
			if (!gotResource) {
				resource = arg;
				gotResource = true;
				continue;
			}
			int pos = arg.indexOf("=");
			String key = "";
			String value = "";
			if (pos != -1) {
				key = arg.substring(0, pos);
				value = arg.substring(pos + 1);
				// Quotes are stripped only as a matching pair, e.g. name="a b" gives a b, while a
				// lone " is kept.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
			}
			else {
				key = arg;
			}
			properties.put(key, value);
		}
	}
}
