/*
 * Maps keys to nodes on a hash ring. Each node id is placed virtualNodes_ times, at the MD5
 * helper's string for 'id_i'. A key goes to the first position at or after its own hash in string
 * order, wrapping around to the lowest position.
 */
package jp.co.evnonix.debonair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.evnonix.util.MD5;

public class LegacyRing<T> {

	SortedMap<String, String> nodes_ = new TreeMap<String, String>();
	Map<String, T> catalog_ = new HashMap<String, T>();
	int virtualNodes_;
	
	public LegacyRing(int virtualNodes) {
		virtualNodes_ = virtualNodes;
	}
	
	public void addNode(String id, T node) {
		for (int i = 0; i < virtualNodes_; i++) {
			nodes_.put(hashCode(id + "_" + String.valueOf(i)), id);
		}
		catalog_.put(id, node);
	}
	
	/**
	 * Returns null when no position exists; with virtualNodes_ zero, a node is catalogued but
	 * never chosen.
	 */
	public T getVirtualNode(String key) {
		if (nodes_.isEmpty()) return null;
		
		SortedMap<String, String> arc = nodes_.tailMap(hashCode(key));
		return catalog_.get(arc.isEmpty() ? nodes_.get(nodes_.firstKey()) : arc.get(arc.firstKey()));
	}
	
	public T getNode(String id) {
		return catalog_.get(id);
	}
	
	public Set<String> nodeNames() {
		return catalog_.keySet();
	}

	public void removeNode(String id) {
		for (int i = 0; i < virtualNodes_; i++) {
			nodes_.remove(hashCode(id + "_" + String.valueOf(i)));
		}
		catalog_.remove(id);
	}
	
	public void clear() {
		nodes_.clear();
		catalog_.clear();
	}
	
	protected static String hashCode(String name) {
		return MD5.hashCode(name);
	}
}
