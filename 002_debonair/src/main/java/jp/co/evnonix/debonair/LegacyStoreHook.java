/*
 * Base for store callbacks: each callback is an empty method, so a subclass overrides only the
 * events it needs, and the store name is set separately.
 */
package jp.co.evnonix.debonair;

public abstract class LegacyStoreHook {
	String storeName_;

	public void setStoreName(final String name) {
		storeName_ = name;
	}

	public String getStoreName() {
		return storeName_;
	}
	public void storeReading(LegacyEntry entry) {}
	public void storePosting(LegacyEntry entry) {}
	public void storePosted(LegacyEntry entry) {}
	public void storeUpdating(LegacyEntry entry) {}
	public void storeUpdated(LegacyEntry entry) {}
	public void storeDeleting(String id) {}
	public void storeDeleted(String id) {}
}
