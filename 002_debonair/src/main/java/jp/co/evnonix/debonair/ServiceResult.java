/*
 * Holds a command's exit value and a status, either given directly or derived from the command's
 * output text.
 */
package jp.co.evnonix.debonair;

public class ServiceResult {
  
  private int exitValue_ = -1;
  private ServiceStatus status_ = null;
  
  public ServiceResult(ServiceStatus status) {
    status_ = status;
  }
  
  public ServiceResult(int exitValue, String in) {
    exitValue_ = exitValue;
    // RUNNING is tested first, so output containing both words yields RUNNING.
    if (in.contains("RUNNING")) {
      status_ = ServiceStatus.RUNNING;
    } else if (in.contains("STOPPED")) {
      status_ = ServiceStatus.STOPPED;
    } else {
      status_ = ServiceStatus.UNKNOWN;
    }
  }
  
  public int getExitValue() {
    return exitValue_;
  }
  
  public ServiceStatus getStatus() {
    return status_;
  }
  
}
