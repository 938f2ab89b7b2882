/*
 * Describes a query over entries: per-property match conditions, a paging range, sort settings and
 * field selections. Conditions live in filters_, a sorted map from property name to a map from
 * match case to query value; match tests an entry's properties against all of them in memory, and
 * toQueryString renders the same state as a stable text key. Conditions combine with AND across
 * properties and across the cases of one property, while within one case "|" separates
 * alternatives.
 */
package jp.co.evnonix.debonair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.evnonix.lang.Strings;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.util.DateTimes;

public class SimpleFeedFilter implements Cloneable {
  
  /**
   * Both levels are TreeMaps: property names sort alphabetically and match cases by enum order,
   * which fixes the order of toQueryString's output. A second value for the same key and case
   * replaces the first.
   */
  Map<String, Map<SimpleMatchCase, String>> filters_ = new TreeMap<String, Map<SimpleMatchCase, String>>();
  /**
   * numberOfItems and startIndex appear in the query string only when greater than zero.
   */
  public int numberOfItems;
  public int startIndex;
  public String sortProperty = "";
  public String sortPropertyType = "";
  public boolean reverseSort;
  public boolean useCache;
  
  public boolean idFieldOnly = false;
  public Map<String, Boolean> fields = new TreeMap<String, Boolean>();
  public Map<String, Boolean> metadataFields = new TreeMap<String, Boolean>();
  public Map<String, Boolean> propertyFields = new TreeMap<String, Boolean>();
  public List<String> hints = new ArrayList<String>();
  public List<String> priority = new ArrayList<String>();
  
  public SimpleFeedFilter() {
  }
  
  public SimpleFeedFilter clone() {
    // This fresh filter is returned only if super.clone throws; otherwise it is replaced by the
    // copy from Object.clone, which already carries the ints, booleans and strings.
    SimpleFeedFilter filter = new SimpleFeedFilter();
    try {
      filter = (SimpleFeedFilter)super.clone();
      // The maps, each key's match-case map and the lists are rebuilt, so changes on the clone
      // leave the original's collections unchanged.
      filter.filters_ = new TreeMap<String, Map<SimpleMatchCase, String>>();
      for (Map.Entry<String, Map<SimpleMatchCase, String>> e : filters_.entrySet()) {
        filter.filters_.put(e.getKey(), new TreeMap<SimpleMatchCase, String>(e.getValue()));
      }
      filter.idFieldOnly = idFieldOnly;
      filter.fields = new TreeMap<String, Boolean>(fields);
      filter.metadataFields = new TreeMap<String, Boolean>(metadataFields);
      filter.propertyFields = new TreeMap<String, Boolean>(propertyFields);
      filter.hints = new ArrayList<String>(hints);
      filter.priority = new ArrayList<String>(priority);
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return filter;
  }
  
  public void clear() {
    filters_.clear();
    numberOfItems = 0;
    startIndex = 0;
    sortProperty = "";
    sortPropertyType = "";
    reverseSort = false;
    useCache = false;
    idFieldOnly = false;
    fields.clear();
    metadataFields.clear();
    propertyFields.clear();
    hints.clear();
    priority.clear();
  }
  
  public Map<SimpleMatchCase, String> get(String key) {
    return filters_.get(key);
  }
  
  public boolean contains(String key) {
    return filters_.containsKey(key);
  }
  
  /**
   * Creates the key's case map on first use, so one property can carry several cases, e.g.
   * PREFIX_MATCH "a" together with NOT_MATCH "ab".
   */
  public void addPropertyMatchCase(String key, String value, SimpleMatchCase matchCase) {
    if (!filters_.containsKey(key)) {
      filters_.put(key, new TreeMap<SimpleMatchCase, String>());
    }
    filters_.get(key).put(matchCase, value);
  }
  
  public boolean match(SimpleEntry entry) {
    return match(entry.properties);
  }
  
  /**
   * True only when there are no conditions, sortProperty is empty and reverseSort is off; paging,
   * sortPropertyType and field selections are not considered.
   */
  public boolean hasNoQueries() {
    return hasNoMatchCases() && hasNoSortParameters();
  }
  
  public boolean hasNoMatchCases() {
    return filters_.isEmpty();
  }
  
  public boolean hasNoSortParameters() {
    return sortProperty.length() == 0 && !reverseSort;
  }
  
  /**
   * Property names the query touches: every filtered key plus the sort property when set.
   */
  public Set<String> queryKeys() {
    Set<String> keys = new HashSet<String>();
    keys.addAll(filters_.keySet());
    if (sortProperty.length() > 0) {
      keys.add(sortProperty);
    }
    return keys;
  }
  
  /**
   * Example: conditions {"b": MATCH "x", "a": PREFIX_MATCH "y|z"} with numberOfItems 20 and
   * startIndex 0 give "a=prefix_match:y|z&b=match:x&num=20"; a filter with nothing set gives
   * "default". Values are written as they are, with no escaping.
   */
  public String toQueryString() {
    StringBuilder s = new StringBuilder();
    for (String propertyName : filters_.keySet()) {
      Map<SimpleMatchCase, String> values = filters_.get(propertyName);
      for (SimpleMatchCase matchCase : values.keySet()) {
        if (s.length() > 0) {
          s.append('&');
        }
        s.append(propertyName).append('=');
        s.append(matchCase.name().toLowerCase()).append(':').append(values.get(matchCase));
      }
    }
    appendQueryString(s, "num", numberOfItems, 0);
    appendQueryString(s, "start", startIndex, 0);
    appendQueryString(s, "sort", sortProperty);
    appendQueryString(s, "sortType", sortPropertyType);
    if (reverseSort) {
      appendQueryString(s, "reverseSort", "true");
    }
    return s.length() > 0 ? new String(s) : "default";
  }
  
  /**
   * Same condition part as toQueryString, leaving out paging and sort; "default" when there are no
   * conditions.
   */
  public String toQueryStringWithoutRange() {
    StringBuilder s = new StringBuilder();
    for (String propertyName : filters_.keySet()) {
      Map<SimpleMatchCase, String> values = filters_.get(propertyName);
      for (SimpleMatchCase matchCase : values.keySet()) {
        if (s.length() > 0) {
          s.append('&');
        }
        s.append(propertyName).append('=');
        s.append(matchCase.name().toLowerCase()).append(':').append(values.get(matchCase));
      }
    }
    return s.length() > 0 ? new String(s) : "default";
  }
  
  /**
   * A property missing from the entry is tested as "", so NOT_MATCH "x" accepts it and MATCH "x"
   * rejects it. The loop stops at the first key that fails.
   */
  boolean match(Leaf properties) {
    boolean matched = false;
    for (String key : filters_.keySet()) {
      if (properties.containsKey(key)) {
        matched = scanProperty(key, properties.getAsString(key));
      } else {
        matched = scanProperty(key, "");
      }
      if (!matched) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Same rules as the Leaf form, for a plain map of strings.
   */
  boolean match(Map<String, String> properties) {
    boolean matched = false;
    for (String key : filters_.keySet()) {
      if (properties.containsKey(key)) {
        matched = scanProperty(key, properties.get(key));
      } else {
        matched = scanProperty(key, "");
      }
      if (!matched) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Keys with no condition pass. Each case of the key must hold, and the loop returns false at the
   * first that doesn't.
   */
  boolean scanProperty(String key, String value) {
    if (!filters_.containsKey(key)) {
      return true;
    }
    for (SimpleMatchCase matchCase : filters_.get(key).keySet()) {
      String queryValue = filters_.get(key).get(matchCase);
      // Example: "red|blue" gives the candidates "red" and "blue". When the split yields nothing,
      // "" becomes the single candidate.
      List<String> values = Strings.split(queryValue, "|");
      if (values.isEmpty()) {
        values.add("");
      }
      boolean matched = false;
      switch (matchCase) {
        // Positive cases pass if any candidate fits: MATCH "red|blue" accepts "blue" and rejects
        // "green".
        case MATCH:
          for (String aValue : values) {
            if (value.equals(aValue)) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            return false;
          }
          break;
        case PREFIX_MATCH:
          for (String aValue : values) {
            if (value.startsWith(aValue)) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            return false;
          }
          break;
        case SUFFIX_MATCH:
          for (String aValue : values) {
            if (value.endsWith(aValue)) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            return false;
          }
          break;
        case PARTIAL_MATCH:
          for (String aValue : values) {
            if (value.indexOf(aValue) != -1) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            return false;
          }
          break;
        // Negative cases fail if any candidate fits: NOT_PREFIX_MATCH "tmp|old" rejects "tmp1" and
        // accepts "new". An empty candidate fits every value under the prefix, suffix and partial
        // tests, since startsWith(""), endsWith("") and indexOf("") always succeed.
        case NOT_MATCH:
          for (String aValue : values) {
            if (value.equals(aValue)) {
              return false;
            }
          }
          break;
        case NOT_PREFIX_MATCH:
          for (String aValue : values) {
            if (value.startsWith(aValue)) {
              return false;
            }
          }
          break;
        case NOT_SUFFIX_MATCH:
          for (String aValue : values) {
            if (value.endsWith(aValue)) {
              return false;
            }
          }
          break;
        case NOT_PARTIAL_MATCH:
          for (String aValue : values) {
            if (value.indexOf(aValue) != -1) {
              return false;
            }
          }
          break;
        // BEFORE and AFTER get the whole query value, not split on "|". EXISTS and NOT_EXISTS have
        // no branch, so this method lets them through.
        case BEFORE:
          if (!caseBefore(value, queryValue)) {
            return false;
          }
          break;
        case AFTER:
          if (!caseAfter(value, queryValue)) {
            return false;
          }
          break;
      }
    }
    return true;
  }
  
  /**
   * The query value may start with a format and a colon, "number:", "datetime:" or "date:"; with
   * any other prefix the part after the colon is compared as a plain string, e.g. "abc:def"
   * compares against "def". Passes when the value is not later than the bound, so equal values
   * pass, and a value that fails to parse rejects the entry.
   */
  protected boolean caseBefore(String value, String queryValue) {
    String format = "";
    int pos = queryValue.indexOf(":");
    if (pos != -1) {
      format = queryValue.substring(0, pos);
      queryValue = queryValue.substring(pos + 1);
    }
    if (format.equals("number")) {
      try {
        // Example: "number:10" accepts "9.5" and "10" and rejects "10.5" or "abc".
        if (!(Float.parseFloat(value) > Float.parseFloat(queryValue))) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    if (format.equals("datetime")) {
      try {
        // A dot in the text picks the parser with milliseconds, decided for each side on its own.
        Date dateValue = value.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(value) : DateTimes.parseSimpleFormatDateTime(value);
        Date dateQueryValue = queryValue.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(queryValue) : DateTimes.parseSimpleFormatDateTime(queryValue);
        if (!dateValue.after(dateQueryValue)) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    if (format.equals("date")) {
      try {
        Date dateValue = DateTimes.parseSimpleFormatDate(value);
        Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
        if (!dateValue.after(dateQueryValue)) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    // Plain string order: bound "m" accepts "apple" and "m" and rejects "zebra".
    if (value.compareTo(queryValue) > 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Mirror of caseBefore: passes when the value is not earlier than the bound, with the same
   * format prefixes and parse failures rejecting the entry.
   */
  protected boolean caseAfter(String value, String queryValue) {
    String format = "";
    int pos = queryValue.indexOf(":");
    if (pos != -1) {
      format = queryValue.substring(0, pos);
      queryValue = queryValue.substring(pos + 1);
    }
    if (format.equals("number")) {
      try {
        // Example: "number:10" accepts "10" and "12" and rejects "9".
        if (!(Float.parseFloat(value) < Float.parseFloat(queryValue))) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    if (format.equals("datetime")) {
      try {
        Date dateValue = value.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(value) : DateTimes.parseSimpleFormatDateTime(value);
        Date dateQueryValue = queryValue.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(queryValue) : DateTimes.parseSimpleFormatDateTime(queryValue);
        if (!dateValue.before(dateQueryValue)) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    if (format.equals("date")) {
      try {
        Date dateValue = DateTimes.parseSimpleFormatDate(value);
        Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
        if (!dateValue.before(dateQueryValue)) {
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }
    // Plain string order: bound "m" accepts "m" and "zebra" and rejects "apple"; since "10" sorts
    // before "9" as text, numeric bounds need the "number:" prefix.
    if (value.compareTo(queryValue) < 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Skips ints at or below cutValue, so zero and negative paging values are left out.
   */
  private void appendQueryString(StringBuilder s, String key, int value, int cutValue) {
    if (value <= cutValue) {
      return;
    }
    appendQueryString(s, key, value);
  }
  
  private void appendQueryString(StringBuilder s, String key, int value) {
    if (s.length() > 0) {
      s.append('&');
    }
    s.append(key).append('=').append(value);
  }
  
  /**
   * Null or empty strings are left out entirely, with no key written.
   */
  private void appendQueryString(StringBuilder s, String key, String value) {
    if (value == null || value.equals("")) {
      return;
    }
    if (s.length() > 0) {
      s.append('&');
    }
    s.append(key).append('=').append(value);
  }
  
}
