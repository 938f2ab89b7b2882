package jp.co.evnonix.debonair;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives an entry's content as a stream; subclasses decide how it is consumed.
 */
public abstract class ContentHandler {
	/**
	 * @param anIs InputStream
	 * @throws IOException
	 */
	public abstract void stream(InputStream anIs) throws IOException;
}
