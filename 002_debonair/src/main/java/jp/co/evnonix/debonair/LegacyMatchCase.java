/*
 * Match kinds; as TreeMap keys in LegacyFeedFilter they sort in this declaration order.
 */
package jp.co.evnonix.debonair;

public enum LegacyMatchCase {
	MATCH,
	PREFIX_MATCH,
	SUFFIX_MATCH,
	PARTIAL_MATCH,
	NOT_MATCH,
	NOT_PREFIX_MATCH,
	NOT_SUFFIX_MATCH,
	NOT_PARTIAL_MATCH,
	BEFORE,
	AFTER,
	EXISTS,
	NOT_EXISTS
}
