/*
 * Builds and parses file names that carry a timestamp between the first two '#' and an entry id
 * between the first two '$'. uniqueToken produces "#<millis>#_<thread hex>.<dice hex>.<app id>_",
 * and getTimestamp reads the millis back. The comparators order files by these parsed parts, and
 * latestEntry sorts with TIMESTAMP_COMPARATOR and takes the first file.
 */
package jp.co.evnonix.debonair.localstorage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class NodeNames
{
    /**
     * A counter cycling through 0 to 15 under diceLock_, so up to 16 tokens from one thread in one
     * millisecond differ.
     */
    static int dice_ = 0;
    static Object diceLock_ = new Object();

    /**
     * インボックスファイル名からエントリ ID を取得します。
     */
    public static String getEntryId(File file)
    {
        return getEntryId(file.getName());
    }

    /**
     * インボックスファイル名からエントリ ID を取得します。
     */
    public static String getEntryId(String name)
    {
        // For example, "a$e1$rest" gives "e1"; a name with fewer than two '$' gives "".
        int pos = name.indexOf("$");
        if (pos != -1)
        {
            name = name.substring(pos + 1);
            pos = name.indexOf("$");
            if (pos != -1)
            {
                return name.substring(0, pos);
            }
        }

        return "";
    }

    /**
     * ユニークなトークンを生成します。
     * 現在の UNIX 時刻をミリ秒単位で取得し、スレッド ID とダイスを
     * 16進数文字列で付加します。スレッド ID とダイスを付加することにより、同じ時刻に
     * 2回以上トークンが生成された場合でも同値が発生するリスクを回避します。
     * さらに itat.application.id の値を付加し、マルチプロセス間でもユニーク性を担保します。
     *
     * 生成されたトークンは先頭に # で囲まれたタイムスタンプを持ち、getTimestamp でパースできます。
     */
    public static String uniqueToken()
    {
        return uniqueToken(System.currentTimeMillis());
    }

    public static String uniqueToken(long timestamp)
    {
        synchronized(diceLock_)
        {
            dice_++;
            // Increment then wrap: 15 becomes 16 and is reset to 0.
            if (dice_ >= 16) dice_ = 0;
        }

        // For example, timestamp 1000, thread id 26, dice 10 and no property give "#1000#_1a.a._".
        return "#" + timestamp + "#" +
               "_" +
               Long.toHexString(Thread.currentThread().getId()) + "." +
               Integer.toHexString(dice_) + "." +
               System.getProperty("itat.application.id", "") + "_"
               ;
    }

    public static long getTimestamp(File file)
    {
        // A null file gives -1, while a name lacking two '#' gives 0 from the String overload.
        if (file == null) return -1;
        return getTimestamp(file.getName());
    }

    /**
     * 一意トークンからタイムスタンプを取り出します。
     * ファイル名からのタイムスタンプの取得に使用します。
     */
    public static long getTimestamp(String name)
    {
        int pos = name.indexOf("#");
        if (pos != -1)
        {
            name = name.substring(pos + 1);
            pos = name.indexOf("#");
            if (pos != -1)
            {
                name = name.substring(0, pos);
                // Non-digit text between the '#' marks makes Long.parseLong throw
                // NumberFormatException.
                return Long.parseLong(name);
            }
        }

        return 0;
    }

    /**
     * インボックスファイルをタイムスタンプの降順に並び替えます。
     */
    public final static Comparator<File> TIMESTAMP_COMPARATOR = new Comparator<File>()
    {
        @Override
        public int compare(File o1, File o2)
        {
            long gap = getTimestamp(o2) - getTimestamp(o1);
            // Maps the long difference to its sign; returning the gap cast to int could flip or
            // lose it.
            return gap > 0 ? 1 : (gap < 0 ? -1 : 0);
        }
    };

    /**
     * インボックスファイルを id の昇順、タイムスタンプの降順に並び替えます。
     */
    public final static Comparator<File> INBOX_ENTRY_COMPARATOR = new Comparator<File>()
    {
        @Override
        public int compare(File o1, File o2)
        {
            // Ids compare in ascending String order; a file without an id yields "" and sorts
            // first.
            int comparison = getEntryId(o1).compareTo(getEntryId(o2));
            if (comparison == 0)
            {
                // The arguments are swapped, so for equal ids the newer timestamp comes first.
                comparison = Long.compare(getTimestamp(o2), getTimestamp(o1));
            }

            return comparison;
        }
    };

    /**
     * 指定されたフォルダ内全体で最新のインボックスファイルを取得します。
     */
    public static File latestEntry(File entryPath)
    {
        // listFiles returns null for a non-directory, and latestEntry then returns null.
        return latestEntry(entryPath.listFiles());
    }

    /**
     * 指定されたフォルダ内で id が一致するファイルのうち、
     * タイムスタンプが最新のファイルを取得します。
     */
    public static File latestEntry(File entryPath, String id)
    {
        return latestEntry(entryPath.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return NodeNames.getEntryId(name).equals(id);
            }
        }));
    }

    static File latestEntry(File[] entries)
    {
        if (entries == null || entries.length == 0) return null;
        // The given array is sorted in place; index 0 holds the largest timestamp, and names
        // without one (0) fall toward the end.
        Arrays.sort(entries, TIMESTAMP_COMPARATOR);
        return entries[0];
    }
}
