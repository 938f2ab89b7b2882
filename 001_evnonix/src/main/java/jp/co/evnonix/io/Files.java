/*
 * Static helpers for files: timestamps and file comparators, path building, whole-file text reads
 * and writes, recursive copy and removal, suffix handling and reading the first lines of a file.
 * The text helpers use FileReader and FileWriter, so they follow the platform default charset
 * unless head is given a charset name. The timestamp comparators sort by lastModified, which goes
 * through the native Stat call on systems other than Windows.
 */
package jp.co.evnonix.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.co.evnonix.util.Environment;

public class Files {
    
    private Files() {
    }
    
    /**
     * Windows uses File.lastModified. Elsewhere the string from Stat.stat is parsed as a long, and
     * text that does not parse gives 0, so such files sort first with TIMESTAMP_COMPARATOR.
     */
    public static final long lastModified(File f) {
        if (Environment.isWindows()) {
            return f.lastModified();
        } else {
            try {
                return Long.valueOf(Stat.stat(f.getAbsolutePath()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
    
    /**
     * Oldest first; each comparison calls lastModified twice, so outside Windows a sort makes two
     * native calls per comparison.
     */
    public static final Comparator<File> TIMESTAMP_COMPARATOR = new Comparator<File>() {
        public int compare(File o1,File o2) {
            return (
                Long.valueOf(lastModified(o1)).compareTo(lastModified(o2))
            );
        }
    };
    
    /**
     * Newest first, by swapping the operands.
     */
    public static final Comparator<File> TIMESTAMP_REVERSE_COMPARATOR = new Comparator<File>() {
        public int compare(File o1,File o2) {
            return (
                Long.valueOf(lastModified(o2)).compareTo(lastModified(o1))
            );
        }
    };
    
    /**
     * Orders by name only, not by full path, using String.compareTo, so upper case sorts before
     * lower case.
     */
    public static final Comparator<File> FILENAME_COMPARATOR = new Comparator<File>() {
        public int compare(File o1,File o2) {
            return (
                o1.getName().compareTo(o2.getName())
            );
        }
    };
    
    public static final Comparator<File> FILENAME_REVERSE_COMPARATOR = new Comparator<File>() {
        public int compare(File o1,File o2) {
            return (
                o2.getName().compareTo(o1.getName())
            );
        }
    };
        
    /**
     * Joins the children with the platform separator under parent; for parent /tmp with a and b
     * this gives /tmp/a/b on Unix.
     */
    public static File makePath(File parent,String child1,String child2) {
        return new File(parent,child1+File.separator+child2);
    }
    
    public static File makePath(String parent,String child1,String child2) {
        return new File(parent,child1+File.separator+child2);
    }
    
    public static File makePath(File parent,String child1,String child2,String child3) {
        return new File(parent,child1+File.separator+child2+File.separator+child3);
    }
    
    public static File makePath(String parent,String child1,String child2,String child3) {
        return new File(parent,child1+File.separator+child2+File.separator+child3);
    }
    
    /**
     * Joins all elements with the separator and no parent, so {"a","b"} gives the relative path
     * a/b on Unix; an empty array gives an empty path.
     */
    public static File makePath(String[] elements) {
        StringBuilder s = new StringBuilder();
        for (int i = 0;i < elements.length;i++) {
            if (i > 0) {
                s.append(File.separator);
            }
            s.append(elements[i]);
        }
        return new File(new String(s));
    }
    
    public static File makePath(File parent,String[] children) {
        StringBuilder s = new StringBuilder();
        for (int i = 0;i < children.length;i++) {
            if (i > 0) {
                s.append(File.separator);
            }
            s.append(children[i]);
        }
        return new File(parent,new String(s));
    }
    
    /**
     * The reader is closed in the finally block whether reading succeeds or throws.
     */
    public static String read(File file) throws IOException {
        Reader in = null;
        try {
            in = new FileReader(file);
            return read(in);
        } catch (IOException e) {
            throw e;
        } finally {
            Streams.close(in);
        }
    }
    
    public static String read(String filename) throws IOException {
        return read(new File(filename));
    }
    
    /**
     * Every line, the last one too, gets a trailing \n, and readLine drops \r\n endings, so
     * "a\r\nb" comes back as "a\nb\n". The reader passed in is not closed here.
     */
    public static String read(Reader in) throws IOException {
        StringBuilder str = new StringBuilder();
        BufferedReader reader = new BufferedReader(in);
        String line = "";
        while ((line = reader.readLine()) != null) {
            str.append(line).append("\n");
        }
        return new String(str);
    }
    
    public static String read(InputStream in) throws IOException {
        return read(new InputStreamReader(in));
    }
    
    /**
     * println adds the platform line separator after text; the file is replaced, not appended to.
     */
    public static void write(File file,String text) throws IOException {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(file));
            out.println(text);
        } catch (IOException e) {
            throw e;
        } finally {
            Streams.close(out);
        }
    }
    
    public static void write(String filename,String text) throws IOException {
        write(new File(filename),text);
    }
    
    /**
     * Creates an empty file if it is absent, otherwise sets its timestamp to now.
     */
    public static void touch(File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        } else {
            file.setLastModified(System.currentTimeMillis());
        }
    }
    
    /**
     * Directories are copied recursively, creating dest and its parents; a src that is neither a
     * file nor a directory, such as a missing path, copies nothing.
     */
    public static void copy(File src,File dest) throws IOException {
        if (src.isFile()) {
            FileChannel in = null,out = null;
            try {
                in = new FileInputStream(src).getChannel();
                out = new FileOutputStream(dest).getChannel();
                // One transfer may move fewer bytes than asked, so it is repeated until the end.
                long pos = 0,size = in.size(),n = 0;
                while (pos < size && (n = in.transferTo(pos,size - pos,out)) > 0) {
                    pos += n;
                }
            } catch (IOException e) {
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } else if (src.isDirectory()) {
            dest.mkdirs();
            File[] files = src.listFiles();
            if (files != null) {
                for (int i = 0;i < files.length;i++) {
                    copy(files[i],new File(dest,files[i].getName()));
                }
            }
        }
    }
    
    /**
     * Deletes children depth first so each directory is empty when its own delete runs; delete
     * results are ignored, so failures are silent.
     */
    public static void remove(File entry) {
        if (entry.isDirectory()) {
            File[] files = entry.listFiles();
            if (files != null) {
                for (int i = 0;i < files.length;i++) {
                    remove(files[i]);
                }
            }
        }
        entry.delete();
    }
    
    public static File removeSuffix(File file) {
        return new File(removeSuffix(file.getPath()));
    }
    
    /**
     * Cuts at the last dot anywhere in the string: "a.tar.gz" gives "a.tar", and a name without a
     * dot comes back unchanged.
     */
    public static String removeSuffix(String name) {
        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return name;
        }
        return name.substring(0,pos);
    }

    /**
     * Searches the whole path for the last dot; "a.tar.gz" gives "gz" and a path with no dot gives
     * an empty string.
     */
    public static String getSuffix(File file) {
        String name = file.getPath();
        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        return name.substring(pos + 1);
    }

    public static String getSuffix(String name) {
        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        return name.substring(pos + 1);
    }

    /**
     * Builds removeSuffix, a dot and the new suffix: ("x.txt","csv") gives x.csv, and ("x","csv")
     * gives x.csv too.
     */
    public static File changeSuffix(String name,String newSuffix) {
        return new File(removeSuffix(name) + "." + newSuffix);
    }

    /**
     * Returns at most size lines, fewer if the file ends first; a size of 0 or below gives an
     * empty list.
     */
    public static List<String> head(File file,int size) throws IOException {
        List<String> ret = new ArrayList<String>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            for (int i = 0;i < size;i++) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                ret.add(line);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            Streams.close(in);
        }
        return ret;
    }

    public static List<String> head(File file,int size,String charcode) throws IOException {
        List<String> ret = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(in,charcode));
            } catch (UnsupportedEncodingException e) {
                Streams.close(in);
                throw e;
            }
            for (int i = 0;i < size;i++) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                ret.add(line);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            Streams.close(reader);
        }
        return ret;
    }

    public static File mkdirs(File path) {
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * Null and empty input come back as given; otherwise the separator foreign to this platform is
     * replaced, so on Unix a\b becomes a/b.
     */
    public static String normalizePathSeparator(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        if (File.separatorChar == '\\') {
            if (path.contains("/")) {
                return path.replace('/',File.separatorChar);
            }
        } else {
            if (path.contains("\\")) {
                return path.replace('\\',File.separatorChar);
            }
        }
        return path;
    }

}
