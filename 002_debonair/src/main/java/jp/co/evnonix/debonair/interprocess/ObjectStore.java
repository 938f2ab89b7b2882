/*
 * Stores any serializable object by name in the "db_ostore" table of LegacyStore, with Java object
 * serialization as the byte format. put serializes the whole object in memory and posts it as one
 * entry named by the key, and get reads that entry's bytes back into memory and deserializes them.
 */
package jp.co.evnonix.debonair.interprocess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyStore;

public class ObjectStore {
  
  private static final String TABLE_NAME = "db_ostore";
  
  public Object get(String name) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    LegacyStore store = LegacyStore.open(TABLE_NAME);
    store.get(name, byteOut);
    byteOut.close();
    
    ObjectInputStream in =
      new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
    return in.readObject();
  }
  
  public void put(String name, Object o) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(byteOut);
    out.writeObject(o);
    // Closing before toByteArray flushes the stream's buffered block data; reading the bytes
    // earlier could give a truncated stream that get cannot deserialize.
    out.close();
    
    byte[] bytes = byteOut.toByteArray();
    InputStream in = new ByteArrayInputStream(bytes);
    
    LegacyStore store = LegacyStore.open(TABLE_NAME);
    store.post(new LegacyEntry(name), in, bytes.length);
  }
}
