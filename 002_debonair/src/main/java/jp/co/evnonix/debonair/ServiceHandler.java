/*
 * Runs an external command, drains its standard output and error on two reader threads, waits for
 * it to exit, and turns the output into a ServiceResult. Subclasses provide init, start, stop and
 * status; service() is the package-level helper that runs one command. The order inside service()
 * matters: stdin is closed, both readers are started before either is joined, and only then is the
 * exit code awaited, so the child never stalls on a full pipe.
 */
package jp.co.evnonix.debonair;

import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;

public abstract class ServiceHandler {
  
  /**
   * init() runs inside this constructor, before any field initializers of the subclass have run,
   * so an override must not rely on them.
   */
  ServiceHandler() throws Exception {
    init();
  }
  
  abstract void init() throws Exception;
  
  public abstract ServiceResult start();
  public abstract ServiceResult stop();
  public abstract ServiceResult status();
  
  ServiceResult service(String command) {
    Process process = null;
    try {
      // Runtime.exec(String) splits the command on whitespace; a failure to launch yields an
      // EXCEPTION result with no exit value.
      process = Runtime.getRuntime().exec(command);
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      return new ServiceResult(ServiceStatus.EXCEPTION);
    }
    ServiceStreamReader in = null;
    try {
      in = new ServiceStreamReader(process.getInputStream());
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    ServiceStreamReader err = null;
    try {
      err = new ServiceStreamReader(process.getErrorStream());
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    OutputStream out = null;
    try {
      out = process.getOutputStream();
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      // Closing stdin at once gives the child end-of-input, so a command that reads it does not
      // wait forever.
      Streams.close(out);
      out = null;
    }
    try {
      if (in != null) {
        // Both readers start before either is joined, so stdout and stderr drain in parallel and
        // neither pipe can fill up and block the child.
        in.start();
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    try {
      if (err != null) {
        err.start();
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    try {
      if (in != null) {
        in.join();
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    try {
      if (err != null) {
        err.join();
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    try {
      // The exit code is read after both streams reach end-of-input; the status comes only from
      // the stdout text, and stderr is read just to drain it.
      int exitValue = waitFor(process);
      return new ServiceResult(exitValue, in.getData());
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      if (in != null) {
        in.close();
        in = null;
      }
      if (err != null) {
        err.close();
        err = null;
      }
      if (process != null) {
        try {
          process.destroy();
        } catch (Exception e) {
          Throwables.printStackTrace(e);
        }
      }
    }
    return new ServiceResult(ServiceStatus.EXCEPTION);
  }
  
  /**
   * Blocks until the process exits by running Process.waitFor on a one-thread executor and waiting
   * on its Future; the finally block shuts the executor down, polls until it terminates, then
   * calls shutdownNow.
   */
  private int waitFor(final Process process) throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<Integer> future = executor.submit(new Callable<Integer>() {
        public Integer call() throws Exception {
          return process.waitFor();
        }
      });
      return future.get();
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        executor.shutdown();
      } catch (Exception e) {
        Throwables.printStackTrace(e);
      }
      try {
        while (!executor.isTerminated()) {
          Threads.sleep(1);
        }
      } catch (Exception e) {
        Throwables.printStackTrace(e);
      } finally {
        executor.shutdownNow();
      }
    }
  }
  
}
