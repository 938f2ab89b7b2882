/*
 * Ordered container node of the Leaf tree that keeps its children in a list and makes itself the
 * parent of each child passed to add. Out-of-range reads give NULL_LEAF or a caller default. The
 * node serializes as its flag byte, then each child with its own flag, then -1.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayLeaf extends Leaf {
    private static final long serialVersionUID = 1L;
    
    public ArrayLeaf() { }
    
    /**
     * super.clone copies only the list reference, so a fresh list is built and every child is
     * cloned and re-parented through add.
     */
    public Object clone() {
        ArrayLeaf copy = (ArrayLeaf) super.clone();
        copy.values_ = new ArrayList<Leaf>();
        Iterator<Leaf> it = values_.iterator();
        while (it.hasNext()) {
            copy.add((Leaf) it.next().clone());
        }
        return copy;
    }
    
    public LeafType getType() {
        return LeafType.ARRAY;
    }
    
    public List<Leaf> asArray() {
        return values_;
    }
    
    public Leaf add(Leaf o) {
        o.setParent(this);
        values_.add(o);
        return o;
    }
    
    /**
     * A bad index yields the shared NULL_LEAF rather than an exception, so get(5).asInt() on a
     * three-element array gives that leaf's value instead of failing.
     */
    public Leaf get(int index) {
        if (index < 0 || values_.size() <= index) {
            return NULL_LEAF;
        }
        return values_.get(index);
    }
    
    public int size() {
        return values_.size();
    }
    
    public boolean isEmpty() {
        return values_.isEmpty();
    }
    
    public void clear() {
        values_.clear();
    }
    
    /**
     * Unlike get, an out-of-range index here throws the ArrayList IndexOutOfBoundsException.
     */
    public void remove(int index) {
        values_.remove(index);
    }
    
    /**
     * def is used only for an out-of-range index; an in-range child of another kind returns its
     * own fallback, such as "" or 0.
     */
    public String getAsString(int index, String def) {
        return (index >= 0 && values_.size() > index) ? get(index).asString() : def;
    }
    
    public int getAsInt(int index, int def) {
        return (index >= 0 && values_.size() > index) ? get(index).asInt() : def;
    }
    
    public long getAsLong(int index, long def) {
        return (index >= 0 && values_.size() > index) ? get(index).asLong() : def;
    }
    
    public float getAsFloat(int index, float def) {
        return (index >= 0 && values_.size() > index) ? get(index).asFloat() : def;
    }
    
    public double getAsDouble(int index, double def) {
        return (index >= 0 && values_.size() > index) ? get(index).asDouble() : def;
    }
    
    public boolean getAsBool(int index, boolean def) {
        return (index >= 0 && values_.size() > index) ? get(index).asBool() : def;
    }
    
    /**
     * Non-array arguments are ignored. The children are added directly rather than through add, so
     * setParent is not called and the same objects are shared with the source.
     */
    public void addAll(Leaf leaf) {
        if (leaf.getType() != LeafType.ARRAY) { return; }
        values_.addAll(leaf.asArray());
    }
    
    public void accept(LeafWalker walker) {
        Iterator<Leaf> it = values_.iterator();
        while (it.hasNext()) {
            it.next().accept(walker);
        }
    }
    
    public void writeTo(DataOutput out) throws IOException {
        // Example: a one-element array holding true writes the bytes 4, 3, 1, -1.
        out.writeByte(getType().serializerFlag());
        Iterator<Leaf> it = values_.iterator();
        while (it.hasNext()) {
            it.next().writeTo(out);
        }
        out.writeByte(-1);
    }
    
    /**
     * The ARRAY flag has already been consumed by the caller; each loop reads a child's flag,
     * after which the child reads only its payload. Flags run from 0 to 5, so -1 cannot be
     * mistaken for a child.
     */
    public void readFrom(DataInput in) throws IOException {
        int dat = in.readByte();
        while (dat != -1) {
            LeafType type = LeafType.serializerFlag(dat);
            Leaf leaf = Leaf.createLeaf(type);
            leaf.readFrom(in);
            add(leaf);
            dat = in.readByte();
        }
    }
    
    private List<Leaf> values_ = new ArrayList<Leaf>();
}
