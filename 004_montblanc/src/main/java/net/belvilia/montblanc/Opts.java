/*
 * Holds an ordered list of key/value options plus a free-form extra string, and copies them onto
 * an entry as properties.
 */
package net.belvilia.montblanc;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import jp.co.evnonix.debonair.Entry;

import net.belvilia.common.RuntimeParam;

public class Opts
{
	public static class OptEntry
	{
		public String key;
		public String value;

		public OptEntry()
		{
		}

		public OptEntry(String key)
		{
			this.key = key;
		}

		public OptEntry(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	public List<OptEntry> entries = new LinkedList<OptEntry>();

	public String additionalOpts;

	public RuntimeParam toRuntimeParam()
	{
		return new RuntimeParam();
	}

	public void add(String key, String value)
	{
		entries.add(new OptEntry(key, value));
	}

	/**
	 * Removes every entry with this key, not just the first.
	 */
	public void remove(String key)
	{
		ListIterator<OptEntry> it = entries.listIterator();
		while (it.hasNext())
		{
			OptEntry entry = it.next();
			if (entry.key.equals(key))
			{
				it.remove();
			}
		}
	}

	/**
	 * Each option becomes cf.opt.<key>, with a null value written as an empty string, and entries
	 * with an empty or null key are skipped. The extra string is written as cf.opts only when it
	 * is non-empty.
	 */
	public void bindTo(Entry entry)
	{
		for (OptEntry opt : entries)
		{
			if (opt.key == null || opt.key.equals(""))
				continue;

			entry.properties.put("cf.opt." + opt.key, opt.value != null ? opt.value : "");
		}

		if (additionalOpts != null && !additionalOpts.equals(""))
			entry.properties.put("cf.opts", additionalOpts);
	}
}
