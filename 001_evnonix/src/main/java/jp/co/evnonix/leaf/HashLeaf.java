/*
 * Keyed container node of the Leaf tree, backed by a HashMap, so iteration and serialized order
 * follow the map and not insertion order. put makes this node the child's parent, and reading an
 * absent key gives NULL_LEAF or a caller default. The node serializes as the HASH flag, then for
 * each entry a STRING flag, the key written by writeUTF and the value with its own flag, and ends
 * with -1.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HashLeaf extends Leaf {
    private static final long serialVersionUID = 1L;
    
    public HashLeaf() { }
    
    /**
     * Builds a fresh map of cloned values; the clones are put into the map directly, so unlike
     * ArrayLeaf.clone no setParent call is made for them.
     */
    public Object clone() {
        HashLeaf copy = (HashLeaf) super.clone();
        copy.values_ = new HashMap<String, Leaf>();
        Set<Entry<String, Leaf>> entries = values_.entrySet();
        Iterator<Entry<String, Leaf>> it = entries.iterator();
        while (it.hasNext()) {
            Entry<String, Leaf> hash_entry = it.next();
            copy.values_.put(hash_entry.getKey(), (Leaf) hash_entry.getValue().clone());
        }
        return copy;
    }
    
    public LeafType getType() {
        return LeafType.HASH;
    }
    
    public Map<String, Leaf> asHash() {
        return values_;
    }
    
    public Leaf put(String key, Leaf o) {
        // A null o fails here with NullPointerException before the map is touched, so the map
        // holds no null values.
        o.setParent(this);
        values_.put(key, o);
        return o;
    }
    
    /**
     * The containsKey check turns an absent key into the shared NULL_LEAF rather than the null
     * that map.get would return.
     */
    public Leaf get(String key) {
        if (!values_.containsKey(key)) {
            return NULL_LEAF;
        }
        return values_.get(key);
    }
    
    public boolean containsKey(String key) {
        return values_.containsKey(key);
    }
    
    public Set<String> keySet() {
        return values_.keySet();
    }
    
    public void remove(String key) {
        values_.remove(key);
    }
    
    public void clear() {
        values_.clear();
    }
    
    public int size() {
        return values_.size();
    }
    
    public boolean isEmpty() {
        return values_.isEmpty();
    }
    
    /**
     * def is used only when the key is absent; a present value of another kind returns its own
     * fallback, such as "" or 0.
     */
    public String getAsString(String key, String def) {
        return values_.containsKey(key) ? get(key).asString() : def;
    }
    
    public int getAsInt(String key, int def) {
        return values_.containsKey(key) ? get(key).asInt() : def;
    }
    
    public long getAsLong(String key, long def) {
        return values_.containsKey(key) ? get(key).asLong() : def;
    }
    
    public float getAsFloat(String key, float def) {
        return values_.containsKey(key) ? get(key).asFloat() : def;
    }
    
    public double getAsDouble(String key, double def) {
        return values_.containsKey(key) ? get(key).asDouble() : def;
    }
    
    public boolean getAsBool(String key, boolean def) {
        return values_.containsKey(key) ? get(key).asBool() : def;
    }
    
    /**
     * Non-hash arguments are ignored; keys already present are overwritten by the incoming values,
     * and setParent is not called for them.
     */
    public void addAll(Leaf leaf) {
        if (leaf.getType() != LeafType.HASH) { return; }
        values_.putAll(leaf.asHash());
    }
    
    public void accept(LeafWalker walker) {
        Set<String> keys = values_.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            values_.get(it.next()).accept(walker);
        }
    }
    
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(getType().serializerFlag());
        Set<String> keys = values_.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // The STRING flag is only a marker in front of each key, so that the reader can tell
            // an entry from the -1 terminator.
            out.writeByte(LeafType.STRING.serializerFlag());
            out.writeUTF(key);
            values_.get(key).writeTo(out);
        }
        out.writeByte(-1);
    }
    
    /**
     * Example: a map holding "a" mapped to true is read as 1, the UTF key (length 0 1, then 'a'),
     * 3, 1, and then -1. The marker's value is compared only against -1 and is never otherwise
     * checked.
     */
    public void readFrom(DataInput in) throws IOException {
        int dat = in.readByte();
        while (dat != -1) {
            
            String key = in.readUTF();
            // This second byte is the value's own type flag, which is read here so that createLeaf
            // can build the matching node.
            dat = in.readByte();
            LeafType type = LeafType.serializerFlag(dat);
            Leaf leaf = Leaf.createLeaf(type);
            leaf.readFrom(in);
            put(key, leaf);
            dat = in.readByte();
        }
    }
    
    private Map<String, Leaf> values_ = new HashMap<String, Leaf>();
}
