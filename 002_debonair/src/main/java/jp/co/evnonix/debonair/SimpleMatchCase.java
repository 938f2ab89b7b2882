/*
 * Kinds of test a SimpleFeedFilter applies to a property value.
 */
package jp.co.evnonix.debonair;

public enum SimpleMatchCase {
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
