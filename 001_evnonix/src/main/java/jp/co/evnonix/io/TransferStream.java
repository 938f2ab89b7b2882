/*
 * Copies up to length bytes from in to out, either on its own thread or run inline, and records
 * the bytes written, the time of the last write and when it stopped.
 */
package jp.co.evnonix.io;

import java.io.InputStream;
import java.io.OutputStream;

import jp.co.evnonix.lang.Throwables;

class TransferStream extends Thread {
    
    InputStream in  = null;
    OutputStream out = null;
    long length = 0;
    long written = 0;
    long lastWrittenTime = 0;
    boolean eof = false;
    
    public TransferStream(InputStream in,OutputStream out,long length) {
        this.in = in;
        this.out = out;
        this.length = length;
        lastWrittenTime = System.currentTimeMillis();
    }
    
    public void run() {
        byte[] bytes = new byte[1024 * 10];
        int n = 0;
        try {
            // Each read asks for at most the bytes still owed, so for length 25000 it reads up to
            // 10240, 10240 and 4520, then asks for 0 and stops.
            while ((
                n = in.read(bytes,0,(int)(length - written > bytes.length ? bytes.length : length - written))
            ) > 0) {
                written += n;
                out.write(bytes,0,n);
                lastWrittenTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        } finally {
            // Set in finally so the polling caller stops waiting even after an error.
            eof = true;
        }
    }
    
    public long idleTime() {
        return System.currentTimeMillis() - lastWrittenTime;
    }
    
    public void close() {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        }
    }
    
}
