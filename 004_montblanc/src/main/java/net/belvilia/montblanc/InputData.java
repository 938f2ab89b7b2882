/*
 * Base type for job inputs that write themselves into an Entry.
 */
package net.belvilia.montblanc;

import jp.co.evnonix.debonair.Entry;

public abstract class InputData
{
	public abstract void bindTo(Entry entry);
}
