/*
 * When an entry is deleted from a store, removes the entries it referenced. These are each
 * store:id item in its composition metadata or, for a job entry with no composition, the data
 * entry named by its cf.in property. A failure on one item is logged and does not stop the others.
 */
package net.belvilia.montblanc;

import java.util.ArrayList;
import java.util.List;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.debonair.StoreHook;
import jp.co.evnonix.lang.Throwables;

public class DeleteHook extends StoreHook
{
	@Override
	public void storeDeleting(String id)
	{
		String name = getStoreName();
		Store store = Store.open(name);

		try
		{
			deleteCompositions(name, store.getWithExpired(id));
		}
		catch (StoreException e)
		{
			Throwables.printStackTrace(e);
		}
	}

	// -- Compositionのエントリとジョブの入力データの削除

	private void deleteCompositions(String name, Entry entry)
	{
		if (entry == null)
			return;

		String value = entry.metadata.getAsString("composition");
		if (value == null || value.equals(""))
		{
			if (name.equals("job") && entry.properties.containsKey("cf.in"))
			{
				String in = entry.properties.getAsString("cf.in");
				if (in.startsWith("data:"))
				{
					String dataId = in.substring("data:".length());
					try
					{
						Store.open("data").delete(dataId);
					}
					catch (StoreException e)
					{
						Throwables.printStackTrace(e);
					}
				}
			}
			return;
		}

		List<String> compositions = new ArrayList<String>();

		// Composition looks like [data:a][data:b]. Each ][ ends one item, such as data:a, and the
		// remainder keeps its leading [, so the last item is cut from its brackets after the loop.
		int sep = value.indexOf("][");
		while (sep != -1)
		{
			compositions.add(value.substring(1, sep));

			value = value.substring(sep + 1);

			sep = value.indexOf("][");
		}
		if (!value.equals(""))
		{
			compositions.add(value.substring(1, value.length() - 1));
		}

		for (String item : compositions)
		{
			// Each item splits at its first colon into a store name and an id.
			int pos = item.indexOf(":");
			if (pos == -1)
				continue;

			try
			{
				Store.open(item.substring(0, pos)).delete(item.substring(pos + 1));
			}
			catch (StoreException e)
			{
				Throwables.printStackTrace(e);
			}
			catch (Exception e)
			{
				Throwables.printStackTrace(e);
			}
		}
	}
}
