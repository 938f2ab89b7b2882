/*
 * Controls the storage service on Windows by running sc and net commands on the named service
 * through the inherited service method, returning each command's ServiceResult. init runs sc query
 * and throws unless the exit value is 0.
 */
package jp.co.evnonix.debonair;

public class WindowsServiceHandler extends ServiceHandler {
  
  private static final String SERVICE_NAME = "cfmongod11";
  
  WindowsServiceHandler() throws Exception {
    super();
  }
  
  /**
   * 0 ...installed
   * 1060...not installed
   */
  @Override
  void init() throws Exception {
    ServiceResult result = service("sc query "+SERVICE_NAME);
    int exitValue = result.getExitValue(); 
    
    // Any exit value other than 0, including 1060, throws the same message; only the value shown
    // in it differs.
    switch (exitValue) {
    case 0: 
      break;
    case 1060: 
      throw new Exception("storage is not installed [" + exitValue + "]");
    default:
      throw new Exception("storage is not installed [" + exitValue + "]");
    }
  }
  
  @Override
  public ServiceResult start() {
    return service("net start "+SERVICE_NAME);
  }

  @Override
  public ServiceResult stop() {
    return service("net stop "+SERVICE_NAME);
  }

  @Override
  public ServiceResult status() {
    return service("sc query "+SERVICE_NAME);
  }
  
}
