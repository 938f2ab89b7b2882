/*
 * Leaf holding a primitive boolean that it reports through asBool and as "true" or "false" through
 * asString; its other conversions use the Leaf defaults. It is serialized as its flag byte
 * followed by one boolean byte, and readFrom expects the flag to have been consumed already.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BooleanLeaf extends Leaf {
    private static final long serialVersionUID = 1L;
    
    public BooleanLeaf() { }
    /**
     * The argument is unboxed into a primitive field, so a null Boolean throws
     * NullPointerException.
     */
    public BooleanLeaf(Boolean value) { value_ = value; }
    
    
    
    public LeafType getType() {
        return LeafType.BOOLEAN;
    }
    
    public String asString() {
        return value_ ? "true" : "false";
    }
    
    public boolean asBool() {
        return value_;
    }
    
    public void setValue(Boolean value) {
        value_ = value;
    }
    
    public void accept(LeafWalker walker) {
        walker.walk(this);
    }
    
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(getType().serializerFlag());
        out.writeBoolean(value_);
    }
    
    public void readFrom(DataInput in) throws IOException {
        value_ = in.readBoolean();
    }

    private boolean value_;
}
