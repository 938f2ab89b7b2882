/*
 * Prints a throwable's stack trace, either to standard error or appended to a dump file under a
 * timestamp line. The file comes from setDumpPath or, failing that, from the system property named
 * after this class plus ".fileName". Once resolved it is cached in dumpPath_, so later property
 * changes have no effect until setDumpPath replaces it.
 */
package jp.co.evnonix.lang;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import jp.co.evnonix.util.DateTimes;

public class Throwables {
    private Throwables() {}
    
    static File dumpPath_ = null;
    
    public static void setDumpPath(File path) {
        dumpPath_ = path;
    }
    
    static File getDumpFile() {
        if (dumpPath_ != null) {
            return dumpPath_;
        }
        String filename = System.getProperty(Throwables.class.getName() + ".fileName");
        if (filename != null && !filename.equals("")) {
            dumpPath_ = new File(filename);
            return dumpPath_;
        }
        return null;
    }
    
    public static void printStackTrace(Throwable t) {
        File path = getDumpFile();
        if (path == null) {
            if (t != null) {
                t.printStackTrace();
            } else {
                System.err.println("null");
            }
            return;
        }
        PrintStream out = null;
        try {
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(path, true)));
            // The stream opened in append mode has already created the file, so only the length
            // tells a first entry apart; a blank line separates each later entry.
            if (path.exists() && path.length() > 0) {
                out.println();
            }
            out.println(DateTimes.simpleFormatDateTimeMillis(new Date()));
            
            if (t != null) {
                t.printStackTrace(out);
            } else {
                out.println("null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (out != null) { out.close(); } } catch (Exception e) { }
        }
    }
}
