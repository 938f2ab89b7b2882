/*
 * Properties filled from a string map, whose keys() enumeration returns a freshly sorted snapshot
 * instead of hash order. Other views such as entrySet keep the inherited order.
 */
package jp.co.evnonix.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * キーをソートした順に列挙する Properties
 *
 */
public class SortedProperties extends Properties {
    private static final long serialVersionUID = 1L;

    public SortedProperties(Map<String, String> properties) {
        super();

        putAll(properties);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        Enumeration<Object> e = super.keys();
        Vector<Object> v = new Vector<>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            v.add(o);
        }

        Collections.sort(v, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Plain String ordering by UTF-16 code, so keys b, a, C come out as C, a, b.
                return ((String) o1).compareTo((String) o2);
            }
        });

        return v.elements();
    }
}
