package jp.co.evnonix.leaf;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@link Leaf} helper
 */
public class Leaves
{
  private Leaves()
  {
  }

  /**
   * Create new leaf from list.
   * 
   * @param list list contains object. should not contain {@link Leaf}.
   */
  public static Leaf toLeaf(Collection<?> list)
  {
    final Leaf o = new ArrayLeaf();
    Iterator<?> it = list.iterator();
    while (it.hasNext())
    {
      o.add(toValueLeaf(it.next()));
    }
    return o;
  }

  /**
   * Create new leaf from map.
   * 
   * @param map map contains object. should not contain {@link Leaf}.
   */
  public static Leaf toLeaf(Map<String, ?> map)
  {
    final Leaf o = new HashLeaf();
    final Set<String> keys = map.keySet();
    final Iterator<String> it = keys.iterator();
    while (it.hasNext())
    {
      String key = it.next();
      o.put(key, toValueLeaf(map.get(key)));
    }
    return o;
  }

  /**
   * Create a leaf for one value, keeping numbers, booleans and nested collections and maps.
   */
  @SuppressWarnings("unchecked")
  private static Leaf toValueLeaf(Object v)
  {
    if (v instanceof Number)
    {
      return new NumberLeaf(Double.valueOf(((Number) v).doubleValue()));
    }
    if (v instanceof Boolean)
    {
      return new BooleanLeaf((Boolean) v);
    }
    if (v instanceof Collection)
    {
      return toLeaf((Collection<?>) v);
    }
    if (v instanceof Map)
    {
      return toLeaf((Map<String, ?>) v);
    }
    return new StringLeaf(v.toString());
  }

  /**
   * Find first sub-leaf of name.
   * 
   * @param o leaf
   * @param name name of sub-leaf.
   */
  public static Leaf findFirst(Leaf o, String name)
  {
    Leaf ret = null;
    switch (o.getType())
    {
      case ARRAY :
        for (int i = 0; i < o.size(); ++i)
        {
          ret = findFirst(o.get(i), name);
          if (ret != null)
          {
            return ret;
          }
        }
        break;
      case HASH :
        // Keys are walked in sorted order so the result does not depend on hash order. Search is
        // depth-first, so a match deep under an earlier key wins over a direct match under a later
        // key.
        Set<String> keys = new TreeSet<String>(o.keySet());
        Iterator<String> it = keys.iterator();
        while (it.hasNext())
        {
          final String key = it.next();
          if (key.equals(name))
          {
            Leaf child = o.get(key);
            // When the named child is an array, its first element is returned rather than the
            // array itself.
            if (child.getType() == LeafType.ARRAY)
            {
              child = child.get(0);
            }
            return child;
          }
          ret = findFirst(o.get(key), name);
          if (ret != null)
          {
            return ret;
          }
        }
        break;
      // Other types have no children to search, so the result stays null.
      default :
        break;
    }
    return ret;
  }
}
