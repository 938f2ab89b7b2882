/*
 * Three hook classes, one for each entry type (Entry, LegacyEntry, SimpleEntry), append a fixed
 * label to one shared list on every post, update and delete callback they get. Tests then read
 * which hooks fired, and in what order. The list is a synchronized wrapper, so concurrent adds
 * don't corrupt it.
 */
package jp.co.evnonix.debonair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hooks registered by the test default.js for the store "hooked"; each records the calls it gets. */
public class RecordingHooks {
	/**
	 * Lives for the whole run and is shared by all three classes; only the tests clear it, so each
	 * must clear it before recording.
	 */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	public static class Legacy extends LegacyStoreHook {
		public void storePosting(LegacyEntry e) { CALLS.add("legacy posting"); }
		public void storePosted(LegacyEntry e) { CALLS.add("legacy posted"); }
		public void storeUpdating(LegacyEntry e) { CALLS.add("legacy updating"); }
		public void storeUpdated(LegacyEntry e) { CALLS.add("legacy updated"); }
		public void storeDeleting(String id) { CALLS.add("legacy deleting"); }
		public void storeDeleted(String id) { CALLS.add("legacy deleted"); }
	}

	/**
	 * The "mongo" labels are what MongoStoreTest compares in exact order.
	 */
	public static class Mongo extends StoreHook {
		public void storePosting(Entry e) { CALLS.add("mongo posting"); }
		public void storePosted(Entry e) { CALLS.add("mongo posted"); }
		public void storeUpdating(Entry e) { CALLS.add("mongo updating"); }
		public void storeUpdated(Entry e) { CALLS.add("mongo updated"); }
		public void storeDeleting(String id) { CALLS.add("mongo deleting"); }
		public void storeDeleted(String id) { CALLS.add("mongo deleted"); }
	}

	/**
	 * The "simple" labels are what SimpleStoreTest checks for presence only, not order.
	 */
	public static class Simple extends SimpleStoreHook {
		public void storePosting(SimpleEntry e) { CALLS.add("simple posting"); }
		public void storePosted(SimpleEntry e) { CALLS.add("simple posted"); }
		public void storeUpdating(SimpleEntry e) { CALLS.add("simple updating"); }
		public void storeUpdated(SimpleEntry e) { CALLS.add("simple updated"); }
		public void storeDeleting(String id) { CALLS.add("simple deleting"); }
		public void storeDeleted(String id) { CALLS.add("simple deleted"); }
	}
}
