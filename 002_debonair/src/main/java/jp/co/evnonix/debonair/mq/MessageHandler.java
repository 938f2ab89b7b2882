/*
 * Callback that Inbox hands each message popped from its queue.
 */
package jp.co.evnonix.debonair.mq;

import jp.co.evnonix.debonair.LegacyEntry;

public interface MessageHandler {
	public void dispatch(LegacyEntry message);
}
