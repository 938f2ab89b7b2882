/*
 * Controls a fixed system service by running '/sbin/service', the service name and an action
 * through the inherited service method, for init, start, stop and status.
 */
package jp.co.evnonix.debonair;

import jp.co.evnonix.lang.Threads;

public class LinuxServiceHandler extends ServiceHandler {

	private final static String SERVICE_NAME = "cfmongod11";

	LinuxServiceHandler() throws Exception{
	}

	/**
	 * Runs init once, then on a nonzero exit code retries up to 100 more times with
	 * Threads.sleep(100) between tries. If none succeeds, it throws with the last exit code.
	 */
	void init() throws Exception {
		final int FINE = 0;
		ServiceResult result = service("/sbin/service " + SERVICE_NAME + " init");
		int exitValue = result.getExitValue();
		switch (exitValue) {
		case FINE:
			return;
		default:
			for (int i = 0; i < 100; i++) {
				Threads.sleep(100);
				exitValue = service("/sbin/service " + SERVICE_NAME + " init").getExitValue();
				if (exitValue == FINE) return;
			}
			throw new Exception("storage is not installed [" + exitValue + "]");
		}
	}

	public ServiceResult start() {
		return service("/sbin/service " + SERVICE_NAME + " start");
	}

	public ServiceResult stop() {
		return service("/sbin/service " + SERVICE_NAME + " stop");
	}

	public ServiceResult status() {
		return service("/sbin/service " + SERVICE_NAME + " status");
	}
}
