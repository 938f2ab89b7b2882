package jp.co.evnonix.debonair;

/**
 * Hook base whose event methods are all empty, so subclasses override only the events they need.
 */
public abstract class StoreHook {
  String storeName_;
  
  public void setStoreName(String name) {
    storeName_ = name;
  }

  public String getStoreName() {
    return storeName_;
  }
  
  public void storeReading(Entry entry) {
  }
  
  public void storePosting(Entry entry) {
  }
  
  public void storePosted(Entry entry) {
  }
  
  public void storeUpdating(Entry entry) {
  }
  
  public void storeUpdated(Entry entry) {
  }
  
  /**
   * The deleting and deleted events receive the entry id, not an Entry.
   */
  public void storeDeleting(String id) {
  }
  
  public void storeDeleted(String id) {
  }

}
