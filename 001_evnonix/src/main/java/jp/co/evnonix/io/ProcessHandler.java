/*
 * Starts an external command and drains its standard output and standard error on two pool threads
 * until the process exits. The command string is split by CommandTokenizer and can be rewritten by
 * the caller's function before ProcessBuilder starts it. waitFor starts the readers; each line
 * read is either printed to System.out or collected into per-stream buffers, which getInputBuffer
 * and getErrorBuffer return later. An optional ProcessHandlerInterrupted is polled on its own
 * thread and kills the process when it returns false or throws.
 */
package jp.co.evnonix.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import jp.co.evnonix.lang.Threads;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.CommandTokenizer;

public class ProcessHandler {
    
    private static final boolean WINDOWS = (File.separatorChar == '\\');
    /**
     * Output is decoded as Windows-31J on Windows and as UTF-8 elsewhere.
     */
    private static final Charset CHARSET = (WINDOWS ? Charset.forName("Windows-31J") : StandardCharsets.UTF_8);
    private Process process = null;
    /**
     * Index 0 reads standard output and index 1 standard error; buffers uses the same indexes.
     */
    private final List<BufferedReader> streams = new ArrayList<BufferedReader>(2);
    private List<StringBuilder> buffers = null;
    private ExecutorService executors = null;
    private ProcessHandlerInterrupted interrupted = null;
    /**
     * True while the process runs; waitFor clears it after exit, which ends the interrupt
     * watcher's loop and the readers' pauses for more input.
     */
    private final AtomicBoolean waitInterrupted = new AtomicBoolean(true);
    
    public ProcessHandler(
        String command,
        Function<List<String>,List<String>> tokenizedCommands,
        boolean isAppendBuffer
    ) throws IOException {
        setup(command,tokenizedCommands,null,isAppendBuffer);
    }
    
    public ProcessHandler(
        String command,
        Function<List<String>,List<String>> tokenizedCommands,
        ProcessHandlerInterrupted interrupted,
        boolean isAppendBuffer
    ) throws IOException {
        setup(command,tokenizedCommands,interrupted,isAppendBuffer);
    }
    
    private void setup(
        String command,
        Function<List<String>,List<String>> tokenizedCommands,
        ProcessHandlerInterrupted interrupted,
        boolean isAppendBuffer
    ) throws IOException {
        List<String> commands = new ArrayList<String>();
        CommandTokenizer tokenizer = new CommandTokenizer(command);
        while (tokenizer.hasMoreElements()) {
            commands.add(tokenizer.nextElement());
        }
        if (tokenizedCommands != null) {
            commands = tokenizedCommands.apply(commands);
        }
        
        try {
            process = new ProcessBuilder(commands).start();
        } catch (IOException e) {
            throw e;
        }
        
        streams.add(new BufferedReader(new InputStreamReader(process.getInputStream(),CHARSET)));
        streams.add(new BufferedReader(new InputStreamReader(process.getErrorStream(),CHARSET)));
        // The child's standard input is closed at once, so a command that reads input sees end of
        // file.
        Streams.close(process.getOutputStream());
        
        // One thread per stream lets standard output and standard error drain in parallel, so
        // neither pipe fills and blocks the child.
        executors = Executors.newFixedThreadPool(streams.size());
        
        this.interrupted = interrupted;
        
        if (isAppendBuffer) {
            this.buffers = new ArrayList<StringBuilder>(streams.size());
            buffers.add(new StringBuilder());
            buffers.add(new StringBuilder());
        }
        
    }
    
    private void close() {
        streams.forEach(stream -> {
            Streams.close(stream);
        });
    }
    
    private void checkInterrupted() {
        if (interrupted == null) {
            return;
        }
        // The watcher polls every millisecond; on false or an exception it kills the process,
        // stops the reader tasks, waits for them and closes both readers.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            while (waitInterrupted.get()) {
                try {
                    if (!interrupted.eval()) {
                        throw new Exception();
                    }
                    Thread.sleep(1);
                } catch (Exception e) {
                    process.destroy();
                    executors.shutdownNow();
                    while (!executors.isTerminated()) {
                        Threads.sleep(1);
                    }
                    close();
                    process.destroy();
                    break;
                }
            }
        });
        executor.shutdown();
    }
    
    /**
     * Returns the exit code, or -1 if waiting for the process throws.
     */
    public int waitFor() {
        if (process == null) {
            return -1;
        }
        if (executors == null) {
            return -1;
        }
        
        for (int i = 0;i < streams.size();i++) {
            final int streamIndex = i;
            executors.submit(() -> {
                try {
                    final BufferedReader reader = streams.get(streamIndex);
                    final StringBuilder buffer = (buffers == null ? null : buffers.get(streamIndex));
                    String data = null;
                    // readLine strips the line breaks, so buffered output is the lines joined with
                    // nothing between them.
                    while ((data = reader.readLine()) != null) {
                        if (buffer == null) {
                            System.out.println(data);
                        } else {
                            buffer.append(data);
                        }
                        // While the process runs, the task sleeps in 1 ms steps until more input
                        // is ready.
                        while (waitInterrupted.get() && !reader.ready()) {
                            Thread.sleep(1);
                        }
                    }
                } catch (Exception e) {
                    Throwables.printStackTrace(e);
                }
            });
        }
        executors.shutdown();
        checkInterrupted(); 
        int code = -1;
        try {
            code = process.waitFor();
        } catch (Exception e) {
            Throwables.printStackTrace(e);
        }
        // Readers still finish the remaining output after this; the loop below waits for both
        // tasks before the streams are closed.
        waitInterrupted.set(false);
        while (!executors.isTerminated()) {
            Threads.sleep(1);
        }
        close();
        return code;
    }
    
    public String getInputBuffer() {
        // Null when the handler was built with isAppendBuffer false.
        return (buffers == null ? null : buffers.get(0).toString());
    }

    public String getErrorBuffer() {
        return (buffers == null ? null : buffers.get(1).toString());
    }

}
