/*
 * Sets up and drives HttpURLConnection requests. newHttpURLConnection configures timeouts and
 * headers, then get, post, put or delete sets the verb and connects, and the post and put
 * overloads that take a stream also send the body through upload. Responses are read with
 * download, either into a byte array sized by Content-Length or copied to a stream, or with
 * downloadErrorContent for error bodies. The helpers close the streams they open, but the
 * connection itself is left open.
 */
package jp.co.evnonix.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.evnonix.io.Streams;

/**
 * HttpURLConnection wrapper.
 */
public class HttpUtil
{
  /** new HttpURLConnection from path. */
  public static HttpURLConnection newHttpURLConnection(URL path) throws IOException
  {
    // The class name serves as the User-Agent when none is given.
    return newHttpURLConnection(path, HttpUtil.class.getName());
  }

  /** new HttpURLConnection from path. */
  public static HttpURLConnection newHttpURLConnection(URL path, String userAgent) throws IOException
  {
    HttpURLConnection http = (HttpURLConnection) path.openConnection();
    // 60000 ms, one minute, applies both to connecting and to each read.
    int timeout = 60000;
    http.setConnectTimeout(timeout);
    http.setReadTimeout(timeout);
    http.setUseCaches(false);
    // Asks the server to close the connection after the response rather than keep it alive.
    http.setRequestProperty("Connection", "close");
    http.setRequestProperty("User-Agent", userAgent);
    return http;
  }

  /** get. */
  public static void get(HttpURLConnection http) throws IOException
  {
    http.setRequestMethod("GET");
    http.setRequestProperty("Content-Type", "plain/text");
    http.setDoOutput(false);
    http.setDoInput(true);
    http.connect();
  }
  
  /** post. */
  public static void post(HttpURLConnection http, InputStream in, String contentType) throws IOException
  {
    post(http, in, contentType, -1);
  }

  /** post. */
  public static void post(HttpURLConnection http, InputStream in, String contentType, long contentLength) throws IOException
  {
    http.setRequestMethod("POST");
    http.setRequestProperty("Content-Type", contentType);
    // A length of 0 or below, as the shorter overloads pass, leaves streaming mode unset, so the
    // connection decides how to send the body.
    if (contentLength > 0)
    {
      http.setFixedLengthStreamingMode((int) contentLength);
    }
    http.setDoOutput(true);
    http.connect();
    upload(http, in, contentLength);
  }

  /** post. */
  public static void post(HttpURLConnection http) throws IOException
  {
    // No body is sent here, so output is not enabled.
    http.setRequestMethod("POST");
    http.setRequestProperty("Content-Type", "text/plain");
    http.connect();
  }
  
  /** put. */
  public static void put(HttpURLConnection http, InputStream in, String contentType) throws IOException
  {
    put(http, in, contentType, -1);
  }

  /** put. */
  public static void put(HttpURLConnection http, InputStream in, String contentType, long contentLength) throws IOException
  {
    http.setRequestMethod("PUT");
    http.setRequestProperty("Content-Type", contentType);
    if (contentLength > 0)
    {
      http.setFixedLengthStreamingMode((int) contentLength);
    }
    http.setDoOutput(true);
    http.connect();
    upload(http, in, contentLength);
  }

  /** delete. */
  public static void delete(HttpURLConnection http) throws IOException
  {
    http.setRequestMethod("DELETE");
    http.setRequestProperty("Content-Type", "text/plain");
    http.connect();
  }

  /** download. */
  public static byte[] download(HttpURLConnection http) throws IOException
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(http.getInputStream());
      // Without Content-Length the whole stream is read. Failures reach the caller.
      return readContent(in, http.getContentLength());
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      Streams.close(in);
    }
  }

  /** download error content. */
  public static byte[] downloadErrorContent(HttpURLConnection http) throws IOException
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(http.getErrorStream());
      // Any failure, including a missing error stream, is caught and null is returned.
      return readContent(in, http.getContentLength());
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      Streams.close(in);
    }
  }
  
  /** read exactly contentLength bytes, growing the buffer only as data arrives. */
  private static byte[] readContent(InputStream in, int contentLength) throws IOException
  {
    // -1 means the response declared no Content-Length, e.g. a chunked one: it is read to its end.
    if (contentLength < 0)
    {
      final ByteArrayOutputStream all = new ByteArrayOutputStream();
      Streams.transfer(in, all);
      return all.toByteArray();
    }
    // The initial capacity is capped at 10240, so a large declared length is not allocated up
    // front. The buffer grows as bytes arrive.
    final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(contentLength, 10240));
    final byte[] bytes = new byte[10240];
    int remaining = contentLength;
    for (int n = 0;;)
    {
      n = in.read(bytes, 0, bytes.length);
      // The loop ends only at end of stream once all declared bytes are taken. With length 5 and
      // reads of 5 then -1, remaining reaches 0 and the -1 read breaks the loop.
      if (n <= 0 && remaining <= 0)
      {
        break;
      }
      if (n < 0)
      {
        // With length 10 and reads of 4 then -1, remaining is still 6, so the stream ended early.
        throw new EOFException("Content is shorter than Content-Length");
      }
      if (remaining < n)
      {
        // Bytes beyond the declared length are dropped. With 3 remaining and a read of 5, only 3
        // are kept, and later reads write nothing but still drain the stream.
        n = remaining;
      }
      buf.write(bytes, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  /** download. */
  public static void download(HttpURLConnection http, OutputStream out) throws IOException
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(http.getInputStream());
      // Failures reach the caller, which then knows out may hold partial data.
      Streams.transfer(in, out);
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // Only the input is closed here; out stays open for the caller.
      Streams.close(in);
    }
  }

  /** upload. */
  public static void upload(HttpURLConnection http, InputStream in, long contentLength) throws IOException
  {
    OutputStream out = null;
    try
    {
      out = new BufferedOutputStream(http.getOutputStream());
      // A negative length (the shorter overloads) sends the whole stream.
      if (contentLength < 0)
      {
        Streams.transfer(in, out);
      }
      else
      {
        Streams.transfer(in, out, contentLength);
      }
      out.flush();
      out.close();
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // Closing again in finally covers the path where transfer throws before the close above is
      // reached.
      Streams.close(out);
    }
  }

  /** upload. */
  public static void upload(HttpURLConnection http, File file) throws IOException
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(new FileInputStream(file));
      // Failures to open the file and to send it both reach the caller.
      upload(http, in, file.length());
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // The file stream is closed here, because upload closes only the connection's output.
      Streams.close(in);
    }
  }
}
