/*
 * Callback polled by ProcessHandler; returning false or throwing kills the process.
 */
package jp.co.evnonix.io;

public interface ProcessHandlerInterrupted {

    public boolean eval();

}
