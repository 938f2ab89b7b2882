/*
 * Base of a JSON-like tree built from null, string, number, boolean, array and hash nodes. Each
 * accessor has a default here (empty string, zero, false, NULL_LEAF, null list or map), so scalar
 * nodes answer container calls with empty results, while the container subclasses override the
 * calls they support. query resolves a path expression through repeated get calls. writeTo,
 * readFrom, load and createLeaf form a byte format in which every node starts with its LeafType
 * flag.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.evnonix.lang.Strings;

public abstract class Leaf implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * The class is Cloneable, so super.clone does not throw here; the copy is shallow, and the
     * container subclasses replace it with a copy of their children.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            throw new InternalError(e.getMessage());
        }
    }
    
    public abstract LeafType getType();
    public String  asString() { return "";    }
    public int     asInt()    { return 0;     }
    public long    asLong()   { return 0L;    }
    public float   asFloat()  { return 0.0f;  }
    public double  asDouble() { return 0.0d;  }
    public boolean asBool()   { return false; }
    
    /**
     * Non-containers return null, so a caller of getAsArray or getAsHash has to check for null
     * before iterating.
     */
    public List<Leaf> asArray() {
        return null;
    }
    
    public Map<String, Leaf> asHash() {
        return null;
    }
    
    public void setValue(Number value) { }
    public void setValue(Boolean value) { }
    public void setValue(String value) { }
    
    /**
     * o
     *   ArrayLeaf
     *     [0]value
     *     [1]value
     * 
     * setValue -> NG
     * add      -> OK
     * 
     */
    public Leaf add(Leaf o)             { return o; }
    /**
     * Numbers are stored as doubles, so add(3) stores 3.0. On a non-container the new leaf is
     * created and returned but kept nowhere, because the base add(Leaf) only hands it back.
     * add(Object) calls toString, so a null argument throws.
     */
    public Leaf add(Number o)           { return add(new NumberLeaf(Double.valueOf(o.doubleValue()))); }
    public Leaf add(Boolean o)          { return add(new BooleanLeaf(Boolean.valueOf(o.booleanValue()))); }
    public Leaf add(Object o)           { return add(new StringLeaf(o.toString())); }
    public Leaf get(int index)          { return NULL_LEAF; }
    public int size()                   { return 0; }
    public boolean isEmpty()            { return true; }
    public void clear() {}
    
    
    /**
     * o
     *   HashLeaf
     *     a:value
     *     b:value
     * 
     * setValue -> NG
     * put      -> OK
     * 
     */
    public Leaf put(String key, Leaf o)    { return o; }
    public Leaf put(String key, Number o)  { return put(key, new NumberLeaf(Double.valueOf(o.doubleValue()))); }
    public Leaf put(String key, Boolean o) { return put(key, new BooleanLeaf(Boolean.valueOf(o.booleanValue()))); }
    public Leaf put(String key, Object o)  { return put(key, new StringLeaf(o.toString())); }
    public Leaf get(String key)            { return NULL_LEAF; }
    public boolean containsKey(String key) { return false; }
    /**
     * Returns a fresh empty set on each call, so adding to it changes nothing.
     */
    public Set<String> keySet()            { return new HashSet<String>(); }
    public void remove(String key)         { }
    public void remove(int index)          { }
    
    /**
     * These go through get, so a missing index yields the conversion of NULL_LEAF; the overloads
     * with a default just below return def here and are overridden by ArrayLeaf.
     */
    public String  getAsString(int index)  { return get(index).asString();  }
    public int     getAsInt(int index)     { return get(index).asInt();     }
    public long    getAsLong(int index)    { return get(index).asLong();    }
    public float   getAsFloat(int index)   { return get(index).asFloat();   }
    public double  getAsDouble(int index)  { return get(index).asDouble();  }
    public boolean getAsBool(int index)    { return get(index).asBool();    }
    
    public String  getAsString(int index, String def) { return def;  }
    public int     getAsInt(int index, int def)       { return def;  }
    public long    getAsLong(int index, long def)     { return def;  }
    public float   getAsFloat(int index, float def)   { return def;  }
    public double  getAsDouble(int index, double def) { return def;  }
    public boolean getAsBool(int index, boolean def)  { return def;  }
    
    
    public List<Leaf> getAsArray(int index) { return get(index).asArray(); }
    public Map<String, Leaf> getAsHash(int index)     { return get(index).asHash(); }
    
    /**
     * Same pattern by key: a missing key goes through NULL_LEAF, and the default-taking overloads
     * are overridden by HashLeaf.
     */
    public String  getAsString(String key)  { return get(key).asString();  }
    public int     getAsInt(String key)     { return get(key).asInt();     }
    public long    getAsLong(String key)    { return get(key).asLong();    }
    public float   getAsFloat(String key)   { return get(key).asFloat();   }
    public double  getAsDouble(String key)  { return get(key).asDouble();  }
    public boolean getAsBool(String key)    { return get(key).asBool();    }
    
    public String  getAsString(String key, String def) { return def;  }
    public int     getAsInt(String key, int def)       { return def;  }
    public long    getAsLong(String key, long def)     { return def;  }
    public float   getAsFloat(String key, float def)   { return def;  }
    public double  getAsDouble(String key, double def) { return def;  }
    public boolean getAsBool(String key, boolean def)  { return def;  }
    
    public List<Leaf> getAsArray(String key) { return get(key).asArray(); }
    public Map<String, Leaf> getAsHash(String key)     { return get(key).asHash(); }
    
    public boolean isNull()                 { return getType() == LeafType.NULL; }
    public boolean isNull(int index)        { return get(index).isNull(); }
    public boolean isNull(String key)       { return get(key).isNull(); }
    
    public void addAll(Leaf leaf) { }
    
    protected void setParent(Leaf parent) { }
    public Leaf getParent() { return null; }
    
    /**
     * One shared instance returned for every missing index or key, so misses are best tested with
     * isNull.
     */
    public static final Leaf NULL_LEAF = new NullLeaf();
    
    
    
    
    /*
     * [Query]
     * 「.キー」「[インデックス]」を連結した式で子要素を辿る（例: a.b[1].c）
     */
    
    private static Leaf query(Leaf o, String expr) {
        // An empty remaining expression, for example after a trailing '.', yields null, which the
        // public query turns into NULL_LEAF.
        if (expr.length() == 0) { return null; }
        
        Leaf ret = null;
        switch (expr.charAt(0)) { // 先頭のクエリーFlag判定
            // Example: ".b[1].c" loses its dot, the key runs up to the next '.' or '[' ("b"), and
            // the rest "[1].c" is resolved on that child.
            case '.': { // Hash
                expr = expr.substring(1);
                int sep = Strings.findFirstOf(expr, ".[");
                if (sep != -1) { // 形は一旦整えて戻す
                    ret = query(o.get(expr.substring(0, sep)), expr.substring(sep));
                } else {
                    ret = o.get(expr);
                }
                break;
            }
            case '[': { // Array
                // Example: "[1].c" gives closePos 2 and index 1, and ".c" is then resolved on
                // element 1. Without ']' the result stays null, and a non-numeric index throws
                // NumberFormatException.
                int closePos = expr.indexOf(']');
                if (closePos != -1) { // 形は一旦整えて戻す
                    int index = Integer.parseInt(expr.substring(1, closePos));
                    expr = expr.substring(closePos + 1);
                    if (expr.length() == 0) {
                        ret = o.get(index);
                    } else {
                        ret = query(o.get(index), expr);
                    }
                }
                break;
            }
            // Any other leading character cannot start a segment and gives null.
            default: { break; }
        }
        return ret;
    }
    
    public Leaf query(String expr) {
        // Scalar nodes have no children, so every path on them misses.
        if (getType() != LeafType.ARRAY && getType() != LeafType.HASH) {
            return Leaf.NULL_LEAF;
        }
        Leaf o = null;
        
        // The first segment has no leading '.': "a.b[1].c" gives get("a"), then ".b[1].c", and
        // "[0].a" starts at this leaf. Keys containing '.' or '[' can't be reached.
        int sep = Strings.findFirstOf(expr, ".[");
        if (sep != -1) { // 形は一旦整える
            o = query((sep == 0) ? this : get(expr.substring(0, sep)), expr.substring(sep));
        } else {
            o = get(expr);
        }
        
        // A null from the private query, caused by a bad or empty segment, is reported as
        // NULL_LEAF just like a missing key.
        return (o != null) ? o : Leaf.NULL_LEAF;
    }
    
    
    
    /**
     * In the subclasses shown, scalar nodes call walker.walk(this) and containers forward the
     * walker to each child.
     */
    public abstract void accept(LeafWalker walker);
    
    public abstract void writeTo(DataOutput out) throws IOException;
    public abstract void readFrom(DataInput in) throws IOException;
    
    /**
     * Reads the flag and builds the node; readFrom then reads only the payload, the same split the
     * containers use for their children.
     */
    public static Leaf load(DataInput in) throws IOException {
        LeafType type = LeafType.serializerFlag(in.readByte());
        Leaf leaf = Leaf.createLeaf(type);
        leaf.readFrom(in);
        return leaf;
    }
    
    /**
     * LeafTypeを基にLeafを生成し返す
     * 
     * @param type CREATE対象のLeaf.Type
     * @return 作成したLeaf
     */
    static Leaf createLeaf(LeafType type) {
        // Every LeafType needs a case here and a flag in LeafType, or deserialization cannot
        // rebuild it.
        switch (type) {
            case NULL:    { return (new NullLeaf());    }
            case STRING:  { return (new StringLeaf());  }
            case NUMBER:  { return (new NumberLeaf());  }
            case BOOLEAN: { return (new BooleanLeaf()); }
            case ARRAY:   { return (new ArrayLeaf());   }
            case HASH:    { return (new HashLeaf());    }
            default:      { break; }
        }
        return null;
    }
}
