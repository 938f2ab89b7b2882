/*
 * Stream copying and quiet closing helpers. The plain transfer overloads copy in 10 KiB chunks
 * until read returns zero or less. The length-limited one hands the work to a TransferStream; with
 * a positive timeout it runs that on its own thread and aborts when no bytes arrive for longer
 * than timeout milliseconds. The close overloads never throw: they return the exception, or null
 * for a null argument or a clean close.
 */
package jp.co.evnonix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import jp.co.evnonix.lang.Threads;

public class Streams {
    
    private Streams() {
    }
    
    public static long transfer(InputStream in,OutputStream out) throws IOException {
        byte[] bytes = new byte[1024 * 10];
        int n = 0;
        long written = 0;
        while ((n = in.read(bytes,0,bytes.length)) > 0) {
            out.write(bytes,0,n);
            written += n;
        }
        return written;
    }

    public static long transfer(InputStream in,OutputStream out,long length) throws IOException {
        return transfer(in,out,length,-1);
    }

    /**
     * A timeout of 0 or less runs the copy on the caller's thread with no limit on waiting.
     * Otherwise, after a forced close the thread is joined and an IOException is thrown; with
     * timeout 500, a source silent for over 500 ms ends the copy.
     */
    public static long transfer(InputStream in,OutputStream out,long length,int timeout) throws IOException {
        TransferStream writer = new TransferStream(in,out,length);
        boolean forceClosed = false;
        if (timeout > 0) {
            writer.start();
            while (!writer.eof && writer.written < length) {
                if (writer.idleTime() > timeout) {
                    writer.close();
                    forceClosed = true;
                    break;
                }
                Threads.sleep(1);
            }
            try {
                writer.join();
            } catch (Exception e) {
            }
        } else {
            writer.run();
        }
        if (forceClosed) {
            throw(new IOException("stream timeout: " + timeout));
        }
        return writer.written;
    }
    
    public static long transfer(Reader in,Writer out) throws IOException {
        char[] chars = new char[1024 * 10];
        int n = 0;
        long written = 0;
        while ((n = in.read(chars,0,chars.length)) > 0) {
            out.write(chars,0,n);
            written += n;
        }
        return written;
    }

    /**
     * Returns the failure instead of throwing, so callers in finally blocks need not nest another
     * try.
     */
    public static Exception close(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            in.close();
        } catch (Exception e) {
            return e;
        }
        return null;
    }
    
    public static Exception close(OutputStream out) {
        if (out == null) {
            return null;
        }
        try {
            out.close();
        } catch (Exception e) {
            return e;
        }
        return null;
    }
    
    public static Exception close(Reader in) {
        if (in == null) {
            return null;
        }
        try {
            in.close();
        } catch (Exception e) {
            return e;
        }
        return null;
    }
    
    public static Exception close(Writer out) {
        if (out == null) {
            return null;
        }
        try {
            out.close();
        } catch (Exception e) {
            return e;
        }
        return null;
    }

}
