/*
 * Uploads a file to the data store on construction. When bound, it records that upload on an entry
 * in two places: as a [data:id] item in the composition metadata, the form DeleteHook parses, and
 * appended space-separated to the cf.in property.
 */
package net.belvilia.montblanc;

import java.io.File;
import java.io.IOException;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.lang.Throwables;

public class FileInputData extends InputData
{
	String id_;

	public FileInputData(File file) throws IOException, StoreException
	{
		Entry entry = new Entry();
		id_ = Store.open("data").post(entry, file);

		// An empty file is still posted; the stack trace only logs it.
		if (file.length() == 0)
			Throwables.printStackTrace(new Exception("posting empty data file: data/" + id_ + ", " + file.getName()));
	}

	@Override
	public void bindTo(Entry entry)
	{
		String items = entry.metadata.getAsString("composition");

		items = items + "[data:" + id_ + "]";

		entry.metadata.put("composition", items);

		String value = entry.properties.getAsString("cf.in");

		if (!value.equals(""))
			value = value + " ";

		value = value + "data:" + id_;

		entry.properties.put("cf.in", value);
	}
}
