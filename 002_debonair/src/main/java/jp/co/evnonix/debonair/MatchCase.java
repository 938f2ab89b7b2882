/*
 * Twelve match kinds, with the same names and order as LegacyMatchCase.
 */
package jp.co.evnonix.debonair;

public enum MatchCase {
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
