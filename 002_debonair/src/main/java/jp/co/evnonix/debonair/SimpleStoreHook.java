/*
 * Base class for hooks bound to a store by name. Every callback is an empty no-op, so a subclass
 * overrides only the events it needs. Posting, updating and deleting each come as a before/after
 * pair, while reading has a single callback.
 */
package jp.co.evnonix.debonair;

public abstract class SimpleStoreHook {
    String storeName_;

    public void setStoreName(String name) {
        storeName_ = name;
    }

    public String getStoreName() {
        return storeName_;
    }

    public void storeReading(SimpleEntry entry) {
    }

    public void storePosting(SimpleEntry entry) {
    }

    public void storePosted(SimpleEntry entry) {
    }

    public void storeUpdating(SimpleEntry entry) {
    }

    public void storeUpdated(SimpleEntry entry) {
    }

    public void storeDeleting(String id) {
    }

    public void storeDeleted(String id) {
    }
}
