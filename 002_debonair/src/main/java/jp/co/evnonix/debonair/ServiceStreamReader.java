/*
 * Thread that reads a child process stream line by line, decoded as Windows-31J, into a buffer
 * that getData returns once the thread has ended.
 */
package jp.co.evnonix.debonair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;

public class ServiceStreamReader extends Thread {
  
  private BufferedReader in_ = null;
  private StringBuilder data_ = new StringBuilder();
  
  public ServiceStreamReader(InputStream in) throws Exception {
    try {
      in_ = new BufferedReader(new InputStreamReader(in, "Windows-31J"));
    } catch (Exception e) {
      throw e;
    }
  }
  
  public void run() {
    try {
      String data = null;
      while ((data = in_.readLine()) != null) {
        // Lines are joined with no separator, so "A\nB" is kept as "AB".
        data_.append(data);
        Threads.sleep(1);
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      Streams.close(in_);
      in_ = null;
    }
  }
  
  /**
   * Read this after join(), which makes the thread's appends visible to the caller.
   */
  public String getData() {
    return new String(data_);
  }
  
  public void close() {
    if (in_ == null) {
      return;
    }
    Streams.close(in_);
    in_ = null;
  }
  
}
