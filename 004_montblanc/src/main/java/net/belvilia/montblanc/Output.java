/*
 * Describes an output destination and writes it to an entry. NONE sets cf.out.type to -; any other
 * type sets it to file or printer and also sets cf.out.name.
 */
package net.belvilia.montblanc;

import jp.co.evnonix.debonair.Entry;

public class Output
{
	public enum Type
	{
		FILE, PRINTER, NONE
	}

	public Output.Type type;
	public String name;

	public Output()
	{
		type = Type.NONE;
	}

	public Output(Type type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public void bindTo(Entry entry)
	{
		if (type == Type.NONE)
		{
			entry.properties.put("cf.out.type", "-");
			return;
		}

		entry.properties.put("cf.out.type", type.name().toLowerCase());
		entry.properties.put("cf.out.name", name);
	}
}
