/*
 * Holds per-key match conditions, as a sorted map from property key to a sorted map of match case
 * to comparison value, together with paging, sort and field-selection settings.
 * addPropertyMatchCase adds conditions. match walks every key and calls scanProperty, which checks
 * each case on that key. BEFORE and AFTER go through caseBefore and caseAfter, which read an
 * optional format prefix. toQueryString and toQueryStringWithoutRange turn the same conditions
 * into an ampersand-joined string, and clone copies the containers so the copy can be changed on
 * its own.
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

/**
 * フィードフィルタクラス.Feedから対象とするデータを選別するためのクラス.
 */
public class FeedFilter implements Cloneable
{
   /**
    * 照合条件.
    */
   Map<String, Map<MatchCase, String>> filters_;

   /**
    * 取得するエントリ数.
    */
   public int numberOfItems;

   /**
    * 取得を開始するエントリ位置.
    */
   public int startIndex;

   /**
    * ソート対象となるプロパティキー.
    */
   public String sortProperty;

   /**
    * ソート対象となるプロパティのタイプ.
    */
   public String sortPropertyType;

   /**
    * 逆順ソート.
    */
   public boolean reverseSort;

   /**
    * キャッシュを使用するかどうかフラグ.
    */
   public boolean useCache;

   /**
    * IDキーのみフラグ.
    */
   public boolean idFieldOnly;

   /**
    * デコードするエントリフィールドの指定.
    */
   public Map<String, Boolean> fields;

   /**
    * デコードするメタデータフィールドの指定.
    */
   public Map<String, Boolean> metadataFields;

   /**
    * デコードするプロパティフィールドの指定.
    */
   public Map<String, Boolean> propertyFields;

   /**
    * ヒントとなるキーの指定.
    */
   public List<String> hints;

   /**
    * プライオリティとなるキーの指定.
    */
   public List<String> priority;

   /**
    * コンストラクタ.
    */
   public FeedFilter()
   {
      // TreeMap keeps keys sorted, so match and both query-string methods visit keys in the same
      // order whatever order they were added in, and equal conditions give equal strings.
      filters_ = new TreeMap<String, Map<MatchCase, String>>();
      sortProperty = "";
      sortPropertyType = "";
      idFieldOnly = false;
      fields = new TreeMap<String, Boolean>();
      metadataFields = new TreeMap<String, Boolean>();
      propertyFields = new TreeMap<String, Boolean>();
      hints = new ArrayList<String>();
      priority = new ArrayList<String>();
   }

   /**
    * 複製する.
    * 
    * @return 複製されたフィルタ.
    */
   public FeedFilter clone()
   {
      FeedFilter filter = new FeedFilter();

      try
      {
         // super.clone makes a shallow copy: the int, boolean and String fields carry over as they
         // are, while the maps and lists below get new containers so the clone's field selections,
         // hints and priorities can change without touching this filter.
         filter = (FeedFilter)super.clone();
         // Each key's condition map is copied too, so adding a case on the clone leaves the
         // original unchanged.
         filter.filters_ = new TreeMap<String, Map<MatchCase, String>>();
         for (Map.Entry<String, Map<MatchCase, String>> e : filters_.entrySet())
         {
            filter.filters_.put(e.getKey(), new TreeMap<MatchCase, String>(e.getValue()));
         }
         filter.idFieldOnly = idFieldOnly;
         filter.fields = new TreeMap<String, Boolean>(fields);
         filter.metadataFields = new TreeMap<String, Boolean>(metadataFields);
         filter.propertyFields = new TreeMap<String, Boolean>(propertyFields);
         filter.hints = new ArrayList<String>(hints);
         filter.priority = new ArrayList<String>(priority);
      }
      catch (CloneNotSupportedException e)
      {
         // If super.clone throws, the stack trace is printed and the filter returned is the
         // default one built at the top, with no conditions.
         e.printStackTrace();
      }
      return filter;
   }

   /**
    * 初期化.
    */
   public void clear()
   {
      filters_.clear();

      // These fields are not set in the constructor but start as zero or false, so after clear the
      // filter has the same state as a new instance.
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

   /**
    * 指定されたキーに設定されている照合条件を削除.
    * 
    * @param key 設定済みキー.
    */
   public void clearKey(String key)
   {
      // A key is removed only when its map holds at least one case; a key absent or mapped to an
      // empty map is left as it is. Removing the key drops all of its cases at once.
      Map<MatchCase, String> filters = filters_.get(key);
      if (filters == null || filters.isEmpty())
      {
         return;
      }
      filters_.remove(key);
   }

   /**
    * 指定されたキーの照合条件を取得.
    * 
    * @param key 設定済みキー.
    * 
    * @return 照合種別と比較値の一覧.
    */
   public Map<MatchCase, String> get(String key)
   {
      // Returns the stored inner map itself, or null for a key never added, so changes made
      // through it change the filter.
      return filters_.get(key);
   }

   /**
    * プロパティにキーが含まれているか.
    * 
    * @param key キー.
    * 
    * @return 含まれているとき true.
    */
   public boolean contains(String key)
   {
      return filters_.containsKey(key);
   }

   /**
    * IDをキーに含むか.
    * 
    * @return IDをキーに含むとき true.
    */
   public boolean hasMatchId()
   {
      // The contains check runs first so containsKey is never called on null. Only an exact MATCH
      // counts: a filter with just a PREFIX_MATCH on "id" gives false.
      return contains("id") && get("id").containsKey(MatchCase.MATCH);
   }

   /**
    * IDを取得.
    * 
    * @return ID.
    */
   public String getMatchId()
   {
      // Without an "id" entry get returns null and this throws NullPointerException, so callers
      // check hasMatchId first; the value comes back raw and may hold several "|"-separated
      // alternatives.
      return get("id").get(MatchCase.MATCH);
   }

   /**
    * 照合条件追加.
    * 指定されたキーに対する照合のタイプと比較値を加える.
    * 既に同照合種別、比較値が存在する場合は上書きされる.
    * 
    * @param key キー.
    * @param value 比較値.
    * @param matchCase 照合種別.
    */
   public void addPropertyMatchCase(String key, String value, MatchCase matchCase)
   {
      // The inner map is created on first use for a key. A second call with the same key and case
      // replaces the earlier value, while a different case on the same key sits beside it, and
      // scanProperty requires every case to pass.
      if (filters_.containsKey(key) == false)
      {
         filters_.put(key, new TreeMap<MatchCase, String>());
      }
      filters_.get(key).put(matchCase, value);
   }

   /**
    * エントリがフィルタ条件にマッチするか.
    * 
    * @param entry マッチングさせるエントリ.
    * 
    * @return マッチするとき true.
    */
   public boolean match(Entry entry)
   {
      // Only the entry's properties are tested against the conditions.
      return match(entry.properties);
   }

   /**
    * クエリなし.
    * 全く指定されていないとき true.
    * 
    * @return 全く指定されていないとき true.
    */
   public boolean hasNoQueries()
   {
      // sortPropertyType, numberOfItems and startIndex are not consulted, so a filter with only
      // paging set still reports no queries.
      return hasNoMatchCases() && hasNoSortParameters();
   }

   /**
    * ソートが指定されていない.
    * ソートのプロパティが指定されておらず、逆順ソートも指定されていないとき true.
    * 
    * @return ソートが指定されていない場合 true.
    */
   public boolean hasNoSortParameters()
   {
      // reverseSort on its own counts as a sort parameter even when sortProperty is empty.
      return sortProperty.length() == 0 && reverseSort == false;
   }

   /**
    * 照合関係が指定されていない.
    * 
    * @return 照合関係が指定されていない場合 true.
    */
   public boolean hasNoMatchCases()
   {
      return filters_.isEmpty();
   }

   /**
    * クエリキー一覧.
    * 
    * @return クエリに設定されているキー名の一覧を返す.
    */
   public Set<String> queryKeys()
   {
      // The set has no order and merges duplicates, so a sort key that is also a filter key
      // appears once.
      Set<String> keys = new HashSet<String>();
      keys.addAll(filters_.keySet());
      if (sortProperty.length() > 0)
      {
         keys.add(sortProperty);
      }

      return keys;
   }

   /**
    * 文字列化.
    * 
    * @return フィルタの条件を文字列化したもの.
    */
   public String toQueryString()
   {
      // Each case becomes "key=case:value" with the enum name in lower case and the value appended
      // unescaped. Cases within a key follow enum declaration order, since TreeMap on an enum
      // sorts by ordinal. Example: "tag" MATCH "x|y" and "title" PREFIX_MATCH "ab" give
      // "tag=match:x|y&title=prefix_match:ab".
      StringBuilder s = new StringBuilder();

      for (String propertyName : filters_.keySet())
      {
         Map<MatchCase, String> values = filters_.get(propertyName);
         for (MatchCase matchCase : values.keySet())
         {
            if (s.length() > 0)
            {
               s.append('&');
            }
            s.append(propertyName).append('=');
            s.append(matchCase.name().toLowerCase()).append(':')
                  .append(values.get(matchCase));
         }
      }
      // num and start are written only when above zero, sort and sortType only when non-empty, and
      // reverseSort only when true. For example, numberOfItems 10 with startIndex 0 adds just
      // "num=10".
      appendQueryString(s, "num", numberOfItems, 0);
      appendQueryString(s, "start", startIndex, 0);
      appendQueryString(s, "sort", sortProperty);
      appendQueryString(s, "sortType", sortPropertyType);
      if (reverseSort)
      {
         appendQueryString(s, "reverseSort", "true");
      }

      // A filter with nothing set yields "default" rather than an empty string.
      return s.length() > 0 ? new String(s) : "default";
   }

   /**
    * Range指定抜きの文字列化.
    * 
    * @return Rangeを除くクエリを文字列化したもの.
    */
   public String toQueryStringWithoutRange()
   {
      // Emits the same condition part as toQueryString but leaves out num, start, sort, sortType
      // and reverseSort, so filters that differ only in those give equal strings.
      StringBuilder s = new StringBuilder();

      for (String propertyName : filters_.keySet())
      {
         Map<MatchCase, String> values = filters_.get(propertyName);
         for (MatchCase matchCase : values.keySet())
         {
            if (s.length() > 0)
            {
               s.append('&');
            }
            s.append(propertyName).append('=');
            s.append(matchCase.name().toLowerCase()).append(':')
                  .append(values.get(matchCase));
         }
      }

      return s.length() > 0 ? new String(s) : "default";
   }

   /**
    *  内部プロパティがマッチか確認.
    *  
    * @param properties 対象.
    * 
    *  @return 全て一致した場合 true.
    */
   boolean match(Leaf properties)
   {
      // A missing property is tested as "", so NOT_MATCH "x" passes on it and MATCH "x" fails. The
      // first failing key ends the scan, and with no conditions the loop never runs and the result
      // is true.
      boolean matched = false;

      for (String key : filters_.keySet())
      {
         if (properties.containsKey(key))
         {
            matched = scanProperty(key, properties.getAsString(key));
         }
         else
         {
            matched = scanProperty(key, "");
         }

         if (matched == false)
         {
            return false;
         }
      }

      return true;
   }

   /**
    *  内部プロパティがマッチか確認.
    *  
    * @param properties 対象.
    * 
    *  @return 全て一致した場合 true.
    */
   boolean match(Map<String, String> properties)
   {
      // Same key-by-key logic as the Leaf overload, reading values from a plain string map.
      boolean matched = false;

      for (String key : filters_.keySet())
      {
         if (properties.containsKey(key))
         {
            matched = scanProperty(key, properties.get(key));
         }
         else
         {
            matched = scanProperty(key, "");
         }

         if (matched == false)
         {
            return false;
         }
      }

      return true;
   }

   /**
    * エントリプロパティがマッチか確認.
    * 
    * @param key キー.
    * @param value 値.
    * 
    * @return マッチする場合 true.
    */
   boolean scanProperty(String key, String value)
   {
      // match only passes keys taken from filters_, so this branch matters only for direct calls;
      // a key with no conditions passes.
      if (filters_.containsKey(key) == false)
      {
         return true;
      }

      boolean matched;
      for (MatchCase matchCase : filters_.get(key).keySet())
      {
         String queryValue = filters_.get(key).get(matchCase);
         // The query value is split on "|" into alternatives. Positive cases need any one
         // alternative to hit, and negated cases fail if any one hits. For example, MATCH "a|b"
         // passes value "b", while NOT_MATCH "a|b" rejects it.
         List<String> values = Strings.split(queryValue, "|");
         if (values.isEmpty())
         {
            // With an empty alternative, startsWith, endsWith and indexOf always succeed on any
            // value, so the prefix, suffix and partial cases pass and their negations fail.
            values.add("");
         }

         // Every case on the key must hold: a failing case returns false at once, and a passing
         // one moves on to the next case.
         switch (matchCase)
         {
         case MATCH:
            matched = false;
            for (String aValue : values)
            {
               // Exact, case-sensitive equality via String.equals.
               if (value.equals(aValue) == true)
               {
                  matched = true;
                  break;
               }
            }
            if (matched == false)
            {
               return false;
            }
            break;

         case PREFIX_MATCH:
            matched = false;
            for (String aValue : values)
            {
               if (value.startsWith(aValue) == true)
               {
                  matched = true;
                  break;
               }
            }
            if (matched == false)
            {
               return false;
            }
            break;


         case SUFFIX_MATCH:
            matched = false;
            for (String aValue : values)
            {
               if (value.endsWith(aValue) == true)
               {
                  matched = true;
                  break;
               }
            }
            if (matched == false)
            {
               return false;
            }
            break;


         case PARTIAL_MATCH:
            matched = false;
            for (String aValue : values)
            {
               // Substring test: indexOf returns -1 only when the alternative does not occur
               // anywhere in the value.
               if (value.indexOf(aValue) != -1)
               {
                  matched = true;
                  break;
               }
            }
            if (matched == false)
            {
               return false;
            }
            break;


         // Negated cases need no flag: any hit returns false, and if nothing hits control falls
         // through to the next case.
         case NOT_MATCH:
            for (String aValue : values)
            {
               if (value.equals(aValue) == true)
               {
                  return false;
               }
            }
            break;

         case NOT_PREFIX_MATCH:
            for (String aValue : values)
            {
               if (value.startsWith(aValue) == true)
               {
                  return false;
               }
            }
            break;


         case NOT_SUFFIX_MATCH:
            for (String aValue : values)
            {
               if (value.endsWith(aValue) == true)
               {
                  return false;
               }
            }
            break;


         case NOT_PARTIAL_MATCH:
            for (String aValue : values)
            {
               if (value.indexOf(aValue) != -1)
               {
                  return false;
               }
            }
            break;

         // BEFORE and AFTER receive the whole query value rather than the split alternatives, so
         // "|" has no alternative meaning for them.
         case BEFORE:
            if (caseBefore(value, queryValue) == false)
            {
               return false;
            }
            break;

         case AFTER:
            if (caseAfter(value, queryValue) == false)
            {
               return false;
            }
            break;
         }
      }

      return true;
   }

   /**
    * 指定値以前か.
    * 一致を含む.
    * 
    * @param value 比較値.
    * @param queryValue クエリに含める値.
    * 
    * @return 指定値以前の場合 true.
    */
   protected boolean caseBefore(String value, String queryValue)
   {
      // Text before the first colon selects the comparison and the rest becomes the bound. For
      // example, "number:10" with value "9.5" compares 9.5 against 10 and passes. A prefix that is
      // not number, datetime or date still gets stripped, so "abc:x" compares the value as a
      // string against "x". Equal values pass.
      String format = "";
      int pos = queryValue.indexOf(":");
      if (pos != -1)
      {
         format = queryValue.substring(0, pos);
         queryValue = queryValue.substring(pos + 1);
      }
      if (format.equals("number"))
      {
         try
         {
            // A value that will not parse, such as "" for a missing property, makes the comparison
            // fail.
            return Float.parseFloat(value) > Float.parseFloat(queryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else if (format.equals("datetime"))
      {
         try
         {
            // A "." picks the millisecond parser. The value and the bound are checked separately,
            // so one may carry milliseconds and the other not.
            Date dateValue = value.contains(".") ? DateTimes
                  .parseSimpleFormatDateTimeMillis(value) : DateTimes
                  .parseSimpleFormatDateTime(value);
            Date dateQueryValue = queryValue.contains(".") ? DateTimes
                  .parseSimpleFormatDateTimeMillis(queryValue) : DateTimes
                  .parseSimpleFormatDateTime(queryValue);
            // A date that is not after the bound is before or equal to it, so equality passes.
            return dateValue.after(dateQueryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else if (format.equals("date"))
      {
         try
         {
            Date dateValue = DateTimes.parseSimpleFormatDate(value);
            Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
            return dateValue.after(dateQueryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else
      {
         // Plain compareTo is lexicographic: "10" counts as before "9" because '1' sorts before
         // '9', which is why numeric bounds need the number prefix.
         if (value.compareTo(queryValue) > 0)
         {
            return false;
         }
         else
         {
            return true;
         }
      }
   }

   /**
    * 指定値以降か.
    * 一致を含む.
    * 
    * @param value 比較値.
    * @param queryValue クエリに含める値.
    * 
    * @return 指定値以降の場合 true.
    */
   protected boolean caseAfter(String value, String queryValue)
   {
      // Mirrors caseBefore with the direction reversed, and equal values still pass. For example,
      // "number:10" with value "10" is not less than 10, so it passes.
      String format = "";
      int pos = queryValue.indexOf(":");
      if (pos != -1)
      {
         format = queryValue.substring(0, pos);
         queryValue = queryValue.substring(pos + 1);
      }
      if (format.equals("number"))
      {
         try
         {
            return Float.parseFloat(value) < Float.parseFloat(queryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else if (format.equals("datetime"))
      {
         try
         {
            Date dateValue = value.contains(".") ? DateTimes
                  .parseSimpleFormatDateTimeMillis(value) : DateTimes
                  .parseSimpleFormatDateTime(value);
            Date dateQueryValue = queryValue.contains(".") ? DateTimes
                  .parseSimpleFormatDateTimeMillis(queryValue) : DateTimes
                  .parseSimpleFormatDateTime(queryValue);
            return dateValue.before(dateQueryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else if (format.equals("date"))
      {
         try
         {
            Date dateValue = DateTimes.parseSimpleFormatDate(value);
            Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
            return dateValue.before(dateQueryValue) ? false:true;
         }
         catch (Exception e)
         {
            return false;
         }
      }
      else
      {
         // Lexicographic again: "9" is after "10" under compareTo.
         if (value.compareTo(queryValue) < 0)
         {
            return false;
         }
         else
         {
            return true;
         }
      }
   }

   /**
    * クエリ文字列をStringBuilderへ追加する. ただし、次の場合は追加しない：
    * not (value > cutValue)が成立する時.
    * 
    * @param s クエリ文字列を構築するためのStringBuilderオブジェクト.
    * @param key キー.
    * @param value 値.
    * @param cutValue 追加しないと判定する基準値.
    */
   private void appendQueryString(StringBuilder s, String key, int value, int cutValue)
   {
      // Called with cutValue 0, so num and start are left out when they are zero or negative.
      if (value <= cutValue)
      {
         return;
      }
      appendQueryString(s, key, value);
   }

   /**
    * クエリ文字列をStringBuilderへ追加する.
    * 
    * @param s クエリ文字列を構築するためのStringBuilderオブジェクト.
    * @param key キー.
    * @param value 値.
    */
   private void appendQueryString(StringBuilder s, String key, int value)
   {
      // The "&" goes in only when text already precedes, so the string never starts with a
      // separator.
      if (0 < s.length())
      {
         s.append('&');
      }
      s.append(key).append('=').append(value);
   }

   /**
    * クエリ文字列をStringBuilderへ追加する. ただし、valueがnullまたは長さが0の文字列の場合は追加しない.
    * 
    * @param s クエリ文字列を構築するためのStringBuilderオブジェクト.
    * @param key キー.
    * @param value 値.
    */
   private void appendQueryString(StringBuilder s, String key, String value)
   {
      // Skipping null and "" keeps unset sort fields from producing an empty "sort=" pair.
      if (value == null || value.equals(""))
      {
         return;
      }
      if (0 < s.length())
      {
         s.append('&');
      }
      s.append(key).append('=').append(value);
   }
}
