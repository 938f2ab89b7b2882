/*
 * Visitor that the leaves' accept methods call for scalar leaves; container leaves only forward it
 * to their children.
 */
package jp.co.evnonix.leaf;

public interface LeafWalker {
    
    public void walk(BooleanLeaf leaf);
    public void walk(NullLeaf leaf);
    public void walk(NumberLeaf leaf);
    public void walk(StringLeaf leaf);
    
}
