/*
 * Abstract entry cursor: a size, a look at the front, and removal of that front.
 */
package jp.co.evnonix.debonair;

public abstract class LegacyFeedStream {
	public abstract int numberOfItems();
	public abstract LegacyEntry peek();
	public abstract void popFront();
}
