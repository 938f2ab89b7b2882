/*
 * An ordered, growable list of SimpleStoreDBObject values that can be iterated and checked for
 * emptiness; nativePost and nativeDelete accept it.
 */
package jp.co.evnonix.debonair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleStoreDBList implements Iterable<SimpleStoreDBObject> {
    private List<SimpleStoreDBObject> list_ = new ArrayList<>();

    public SimpleStoreDBList() {
    }

    public void add(SimpleStoreDBObject o) {
        list_.add(o);
    }

    /**
     * Returns an iterator over the internal list itself, not a copy.
     */
    public Iterator<SimpleStoreDBObject> iterator() {
        return list_.iterator();
    }

    public boolean isEmpty() {
        return list_.isEmpty();
    }
}
