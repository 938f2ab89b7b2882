/*
 * Runs tasks one at a time per named group, across threads and across processes. execute first
 * takes a JVM monitor shared by every caller of the same group. It then takes an exclusive OS file
 * lock on a group-specific file in the workspace directory and runs the task while holding both.
 * Failures to open or lock the file are retried every 500 ms until the task has run once.
 */
package jp.co.evnonix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;

public class ExclusiveExecutor {
    private static final String LOCK_FILE_NAME = ".tasklock";

    /**
     * One monitor per group name, shared by every instance in the JVM; entries are never removed
     * in this class.
     */
    private static ConcurrentHashMap<String, Object> lockObjs_ = new ConcurrentHashMap<String, Object>();

    File workspacePath_;

    public ExclusiveExecutor() {
        // Defaults to the JVM temporary directory; an unset java.io.tmpdir gives an empty relative
        // path.
        workspacePath_ = new File(System.getProperty("java.io.tmpdir", ""));
    }

    public ExclusiveExecutor(File workspacePath) {
        workspacePath_ = workspacePath;
    }

    private Object lockObj(String group) {
        // putIfAbsent returns null when this call inserted the new object, so the stored value is
        // fetched; otherwise the existing monitor is returned, keeping one monitor per group even
        // under races.
        Object lock = lockObjs_.putIfAbsent(group, new Object());

        if (lock == null) {
            lock = lockObjs_.get(group);
        }

        return lock;
    }

    public void execute(Runnable task, String group) {
        if (group == null) {
            group = "";
        }

        synchronized (lockObj(group)) {
            doExecute(task, group);
        }
    }

    protected void doExecute(Runnable task, String group) {
        // Through execute the group is never null, so the default group gives .tasklock- and a
        // group named report gives .tasklock-report.
        String lockFileName = group != null ? LOCK_FILE_NAME + "-" + group : LOCK_FILE_NAME;
        File lockFile = new File(workspacePath_, lockFileName);

        while (true) {
            FileOutputStream out = null;
            try {
                // Append mode opens or creates the file without truncating it; lock() blocks until
                // no other process holds the lock.
                out = new FileOutputStream(lockFile, true);
                FileLock lock = out.getChannel().lock();
                try {
                    try {
                        // Errors thrown by the task are printed and swallowed, so the loop still
                        // breaks and the task is not run again.
                        task.run();
                    } catch (Throwable e) {
                        Throwables.printStackTrace(e);
                    }
                } finally {
                    try {
                        lock.release();
                    } catch (Throwable e) {
                        Throwables.printStackTrace(e);
                    }
                }

                break;
            } catch (FileNotFoundException e) {
                // Raised when the file cannot be opened, e.g. a missing workspace directory; the
                // attempt repeats after 500 ms.
                Threads.sleep(500);
            } catch (OverlappingFileLockException e) {
                // Raised when the requested lock overlaps one already held within this JVM.
                Threads.sleep(500);
            } catch (Throwable e) {
                Throwables.printStackTrace(e);
                Threads.sleep(500);
            } finally {
                // Closing the stream each attempt also closes its channel.
                Streams.close(out);
            }
        }
    }

    public void execute(Runnable task) {
        execute(task, null);
    }

    private class Task implements Runnable {
        Runnable task_;
        String group_;

        public Task(Runnable task, String group) {
            task_ = task;
            group_ = group;
        }

        @Override
        public void run() {
            // Running the wrapper goes through execute, so the group locking happens when the task
            // runs rather than when it is created.
            ExclusiveExecutor.this.execute(task_, group_);
        }
    }

    public Runnable createTask(Runnable task, String group) {
        return new Task(task, group);
    }

    public Runnable createTask(Runnable task) {
        return createTask(task, null);
    }
}
