/*
 * Native stat call from the stat library; Files.lastModified parses its result.
 */
package jp.co.evnonix.io;

public class Stat {
    
    static {
        System.loadLibrary("stat");
    }
    
    public static native String stat(String filename);
    
}
