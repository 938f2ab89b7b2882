/*
 * Holds per-property match conditions plus paging and sort settings for a feed query. It tests
 * entry properties against those conditions and renders them as a query string. Conditions go in
 * through addPropertyMatchCase, into a two-level sorted map from property name to match kind to
 * query value. match walks every property in that map and hands each to scanProperty, which
 * dispatches on the match kind; caseBefore and caseAfter handle the ordering tests. toQueryString
 * reads the same map together with the paging and sort fields, so two filters with equal settings
 * give equal strings.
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

public class LegacyFeedFilter implements Cloneable{
	/**
	 * Keyed by property name, then by match kind, with one query value per kind, so adding the
	 * same kind twice for a property keeps only the last value. Both levels are TreeMaps, so
	 * iteration goes by property name and then by the enum's declaration order.
	 */
	Map<String, Map<LegacyMatchCase, String>> filters_ = new TreeMap<String, Map<LegacyMatchCase, String>>();
	
	/**
	 * Paging settings; toQueryString leaves each one out when it is zero or less.
	 */
	public int numberOfItems;
	public int startIndex;
	/**
	 * An empty sortProperty with reverseSort false counts as no sort in hasNoSortParameters;
	 * sortPropertyType plays no part there.
	 */
	public String sortProperty = "";
	public String sortPropertyType = "";
	public boolean reverseSort;
	public boolean useCache;

	/**
	 * Within this class these maps and lists are only copied by clone and emptied by clear.
	 */
	public Map<String, Boolean> fields = new TreeMap<String, Boolean>();
	public Map<String, Boolean> metadataFields = new TreeMap<String, Boolean>();
	public Map<String, Boolean> propertyFields = new TreeMap<String, Boolean>();
	public List<String> hints = new ArrayList<String>();
	public List<String> priority = new ArrayList<String>();
	
	public LegacyFeedFilter() {
	}
	
	/**
	 * super.clone copies the scalar fields, then each map and list is replaced with a new one.
	 * Only the outer level of filters_ is copied, so a per-property match-case map is the same
	 * object in both filters. Adding a match kind under a key already present therefore shows in
	 * both. If CloneNotSupportedException were thrown, the fresh empty filter built first is
	 * returned.
	 */
	public LegacyFeedFilter clone() {
		LegacyFeedFilter filter = new LegacyFeedFilter();
		try {
			filter = (LegacyFeedFilter)super.clone();
			filter.filters_ = new TreeMap<String, Map<LegacyMatchCase, String>>(filters_);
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
		fields.clear();
		metadataFields.clear();
		propertyFields.clear();
		hints.clear();
		priority.clear();
	}
	
	/**
	 * Returns null for a property with no conditions.
	 */
	public Map<LegacyMatchCase, String> get(final String key) {
		return filters_.get(key);
	}

	public boolean contains(final String key) {
		return filters_.containsKey(key);
	}

	/**
	 * Creates the property's match-case map on first use; a later call with the same key and match
	 * kind replaces the stored value.
	 */
	public void addPropertyMatchCase(final String key, final String value, final LegacyMatchCase matchCase) {
		if (!filters_.containsKey(key)) filters_.put(key, new TreeMap<LegacyMatchCase, String>());
		filters_.get(key).put(matchCase, value);
	}

	public boolean match(final LegacyEntry entry) {
		return match(entry.properties);
	}

	/**
	 * True only when no property condition is set and sorting is off.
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
	 * Property names the query depends on; being a HashSet, its order is undefined, and the sort
	 * property appears once even when it is also filtered.
	 */
	public Set<String> queryKeys() {
		Set<String> keys = new HashSet<String>();
		keys.addAll(filters_.keySet());
		if (sortProperty.length() > 0) keys.add(sortProperty);
		return keys;
	}

	/**
	 * Renders each condition as name=kind:value with the kind lowercased, in sorted property order
	 * and then enum order. It then adds num and start when positive, and sort, sortType and
	 * reverseSort when set. Values are appended as they are, without escaping. Example: title with
	 * PREFIX_MATCH 'ab', numberOfItems 10 and startIndex 0 gives 'title=prefix_match:ab&num=10'.
	 * An empty result becomes the literal 'default'.
	 */
	public String toQueryString() {
		StringBuilder s = new StringBuilder();

		for (String propertyName : filters_.keySet()) {
			Map<LegacyMatchCase, String> values = filters_.get(propertyName);
			for (LegacyMatchCase matchCase : values.keySet()) {
				// A separator goes before every part except the first.
				if (s.length() > 0) s.append('&');
				s.append(propertyName).append('=');
				s.append(matchCase.name().toLowerCase()).append(':').append(values.get(matchCase));
			}
		}

		appendQueryString(s, "num", numberOfItems, 0);
		appendQueryString(s, "start", startIndex, 0);
		appendQueryString(s, "sort", sortProperty);
		appendQueryString(s, "sortType", sortPropertyType);

		if (reverseSort) appendQueryString(s, "reverseSort", "true");

		return s.length() > 0 ? new String(s) : "default";
	}

	/**
	 * Same condition rendering as toQueryString, but paging and every sort setting are left out;
	 * gives 'default' when there are no conditions.
	 */
	public String toQueryStringWithoutRange() {
		StringBuilder s = new StringBuilder();

		for (String propertyName : filters_.keySet()) {
			Map<LegacyMatchCase, String> values = filters_.get(propertyName);
			for (LegacyMatchCase matchCase : values.keySet()) {
				if (s.length() > 0) s.append('&');
				s.append(propertyName).append('=');
				s.append(matchCase.name().toLowerCase()).append(':').append(values.get(matchCase));
			}
		}

		return s.length() > 0 ? new String(s) : "default";
	}

	/**
	 * Every filtered property must pass, a logical AND. A property absent from the entry is tested
	 * as the empty string, so a NOT_MATCH on it passes unless one of its alternatives is empty. A
	 * filter with no conditions matches everything.
	 */
	boolean match(final Leaf properties) {
		boolean matched = false;
		for (String key : filters_.keySet()) {
			if (properties.containsKey(key)) {
				matched = scanProperty(key, properties.getAsString(key));
			} else {
				matched = scanProperty(key, "");
			}
			if (!matched) return false;
		}
		return true;
	}

	/**
	 * Same loop as the Leaf form, over a plain string map.
	 */
	boolean match(final Map<String, String> properties) {
		boolean matched = false;
		for (String key : filters_.keySet()) {
			if (properties.containsKey(key)) {
				matched = scanProperty(key, properties.get(key));
			} else {
				matched = scanProperty(key, "");
			}
			if (!matched) return false;
		}
		return true;
	}

	/**
	 * Every match kind stored for the key must pass, and within a kind the query value is split on
	 * '|' into alternatives. Positive kinds pass if any alternative hits; negative kinds fail if
	 * any alternative hits. Example: MATCH 'a|b' passes for 'b' and fails for 'c', and
	 * NOT_PREFIX_MATCH 'x|y' fails for 'yes'. A key with no conditions passes.
	 */
	boolean scanProperty(final String key, final String value) {
		if (!filters_.containsKey(key)) return true;
		String queryValue;
		List<String> values;
		boolean matched;
		for (LegacyMatchCase matchCase : filters_.get(key).keySet()) {
			queryValue = filters_.get(key).get(matchCase);
			values = Strings.split(queryValue, "|");
			// An empty split still yields one empty alternative, so the loops below always run; an
			// empty alternative is a prefix, suffix and part of every value.
			if (values.isEmpty()) values.add("");
			matched = false;
			switch (matchCase) {
			case MATCH:
				for (String aValue : values) {
					if (value.equals(aValue)) {
						matched = true;
						break;
					}
				}
				if (!matched) return false;
				break;
			case PREFIX_MATCH:
				for (String aValue : values) {
					if (value.startsWith(aValue)) {
						matched = true;
						break;
					}
				}
				if (!matched) return false;
				break;
			case SUFFIX_MATCH:
				for (String aValue : values) {
					if (value.endsWith(aValue)) {
						matched = true;
						break;
					}
				}
				if (!matched) return false;
				break;
			case PARTIAL_MATCH:
				for (String aValue : values) {
					if (value.indexOf(aValue) != -1) {
						matched = true;
						break;
					}
				}
				if (!matched) return false;
				break;
			case NOT_MATCH:
				for (String aValue : values) {
					if (value.equals(aValue)) return false;
				}
				break;
			case NOT_PREFIX_MATCH:
				for (String aValue : values) {
					if (value.startsWith(aValue)) return false;
				}
				break;
			case NOT_SUFFIX_MATCH:
				for (String aValue : values) {
					if (value.endsWith(aValue)) return false;
				}
				break;
			case NOT_PARTIAL_MATCH:
				for (String aValue : values) {
					if (value.indexOf(aValue) != -1) return false;
				}
				break;
			// Ordering kinds take the whole query value, unsplit, because it may carry a format
			// prefix.
			case BEFORE:
				if (!caseBefore(value, queryValue)) return false;
				break;
			case AFTER:
				if (!caseAfter(value, queryValue)) return false;
				break;
			// EXISTS and NOT_EXISTS land here and add no constraint in this method.
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Inclusive upper bound: true when value is at or before the query value. Text before the
	 * first colon names the format (number, datetime or date); without a colon the two strings are
	 * compared lexically. Any parse failure gives false, including an absent property seen as the
	 * empty string. Example: 'number:10' with value '9.5' tests 9.5 > 10, which is false, so the
	 * result is true; value '10' also gives true.
	 */
	protected boolean caseBefore(final String value, String queryValue) {
		String format = "";
		int pos = queryValue.indexOf(":");
		// Only the first colon splits, so a datetime query keeps the colons of its time part. A
		// prefix that is none of the three names falls through to a lexical compare on the text
		// after the colon.
		if (pos != -1) {
			format = queryValue.substring(0, pos);
			queryValue = queryValue.substring(pos + 1);
		}
		if (format.equals("number")) {
			try {
				return Float.parseFloat(value) > Float.parseFloat(queryValue) ? false : true;
			} catch (Exception e) {
				return false;
			}
		} else if (format.equals("datetime")) {
			try {
				// A dot picks the millisecond parser for each side independently.
				Date dateValue = value.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(value) : DateTimes.parseSimpleFormatDateTime(value);
				Date dateQueryValue = queryValue.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(queryValue) : DateTimes.parseSimpleFormatDateTime(queryValue);
				return !dateValue.after(dateQueryValue);
			} catch (Exception e) {
				return false;
			}
		} else if (format.equals("date")) {
			try {
				Date dateValue = DateTimes.parseSimpleFormatDate(value);
				Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
				return !dateValue.after(dateQueryValue);
			} catch (Exception e) {
				return false;
			}
		} else {
			return value.compareTo(queryValue) > 0 ? false : true;
		}
	}

	/**
	 * Mirror of caseBefore with an inclusive lower bound: true when value is at or after the query
	 * value. Example: with 'number:10', value '9.5' gives false and '10' gives true.
	 */
	protected boolean caseAfter(final String value, String queryValue) {
		String format = "";
		int pos = queryValue.indexOf(":");
		if (pos != -1) {
			format = queryValue.substring(0, pos);
			queryValue = queryValue.substring(pos + 1);
		}
		if (format.equals("number")) {
			try {
				return Float.parseFloat(value) < Float.parseFloat(queryValue) ? false : true;
			} catch (Exception e) {
				return false;
			}
		} else if (format.equals("datetime")) {
			try {
				Date dateValue = value.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(value) : DateTimes.parseSimpleFormatDateTime(value);
				Date dateQueryValue = queryValue.contains(".") ? DateTimes.parseSimpleFormatDateTimeMillis(queryValue) : DateTimes.parseSimpleFormatDateTime(queryValue);
				return !dateValue.before(dateQueryValue);
			} catch (Exception e) {
				return false;
			}
		} else if (format.equals("date")) {
			try {
				Date dateValue = DateTimes.parseSimpleFormatDate(value);
				Date dateQueryValue = DateTimes.parseSimpleFormatDate(queryValue);
				return !dateValue.before(dateQueryValue);
			} catch (Exception e) {
				return false;
			}
		} else {
			return value.compareTo(queryValue) < 0 ? false : true;
		}
	}

	/**
	 * Skips the pair when value is at or below cutValue; with cutValue 0, zero and negative values
	 * are left out.
	 */
	private void appendQueryString(final StringBuilder s, final String key, final int value, final int cutValue) {
		if (value <= cutValue) return;
		appendQueryString(s, key, value);
		
	}

	private void appendQueryString(final StringBuilder s, final String key, final int value) {
		if (s.length() > 0) s.append('&');
		s.append(key).append('=').append(value);
	}

	/**
	 * Null and empty strings are left out.
	 */
	private void appendQueryString(final StringBuilder s, final String key, final String value) {
		if (value == null || value.equals("")) return;
		if (s.length() > 0) s.append('&');
		s.append(key).append('=').append(value);
	}

}
