/*
 * Base for callbacks that are handed an InputStream to consume; it also carries a gzip flag that
 * callers set through the constructor or setter and read back.
 */
package jp.co.evnonix.debonair;

import java.io.IOException;
import java.io.InputStream;

public abstract class SimpleContentHandler {
  
  boolean asGzipStream_;
  
  public SimpleContentHandler() {
  }
  
  public SimpleContentHandler(boolean asGzipStream) {
    asGzipStream_ = asGzipStream;
  }
  
  public abstract boolean stream(InputStream in) throws IOException;
  
  public void setGzipStream(boolean asGzipStream) {
    asGzipStream_ = asGzipStream;
  }
  
  public boolean isGzipStream() {
    return asGzipStream_;
  }
  
}
